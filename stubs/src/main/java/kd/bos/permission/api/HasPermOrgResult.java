package kd.bos.permission.api;

import java.util.List;

/**
 * Stand-in for the host platform: the orgs a user has a permission in.
 */
public class HasPermOrgResult {

    private final boolean allOrgs;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgs) {
        this.allOrgs = allOrgs;
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
