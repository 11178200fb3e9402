package kd.bos.context;

/**
 * Stand-in for the host platform: the context of the current request; here the current user,
 * which the runner (or a test) sets.
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
