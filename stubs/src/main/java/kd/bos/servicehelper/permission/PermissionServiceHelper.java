package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in for the host platform's permissions: a plain stand-in where every user has all orgs.
 */
public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
