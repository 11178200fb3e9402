package kd.bos.db.tx;

import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: an open transaction; marked for rollback, it restores the
 * store as it was when the handle opened.
 */
public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
