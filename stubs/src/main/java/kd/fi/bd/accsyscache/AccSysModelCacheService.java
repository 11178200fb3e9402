package kd.fi.bd.accsyscache;

/**
 * Stand-in for the host platform: there is no cache here, so nothing to clear.
 */
public class AccSysModelCacheService {

    public void clear() {
    }
}
