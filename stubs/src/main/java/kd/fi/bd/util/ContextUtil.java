package kd.fi.bd.util;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform: the current user.
 */
public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
