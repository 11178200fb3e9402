package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform: the current user, as the request context holds it.
 */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
