package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's org platform: writes bos_org_viewschema rows and the
 * bos_org_structure nodes of a schema (root, add, add-or-update, delete), keeping each node's
 * isleaf and longnumber right. Each OrgParam gets its own success and message.
 */
public class OrgUnitServiceHelper {

    private static final String SCHEMA = "bos_org_viewschema";
    private static final String STRUCTURE = "bos_org_structure";

    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        long id = param.getId() != 0 ? param.getId() : param.getCustomId();
        DynamicObject schema = id == 0 ? null : Store.load(SCHEMA, id);
        if (schema == null && param.getId() != 0) {
            return new OrgApiResult(false, "view schema " + param.getId() + " does not exist");
        }
        QFilter sameNumber = new QFilter("number", "=", param.getNumber()).and("id", "!=", id);
        if (BusinessDataServiceHelper.load(SCHEMA, "id", sameNumber.toArray()).length > 0) {
            return new OrgApiResult(false, "view schema number " + param.getNumber() + " already exists");
        }
        if (schema == null) {
            schema = BusinessDataServiceHelper.newDynamicObject(SCHEMA);
            schema.set("id", id);
        }
        schema.set("number", param.getNumber());
        schema.set("name", param.getName());
        schema.set("viewtype", param.getViewType());
        Store.save(schema);
        return new OrgApiResult(true, null);
    }

    public static void addDutyRoot(OrgParam param) {
        DynamicObject schema = schema(param);
        if (schema == null || org(param) == null) {
            return;
        }
        if (node(schema, param.getId()) == null) {
            DynamicObject parent = node(schema, param.getParentId());
            add(schema, param, parent);
        }
        param.setSuccess(true);
    }

    public static void addDuty(List<OrgParam> params) {
        addOrMove(params, false);
    }

    public static void addOrUpdate(List<OrgParam> params) {
        addOrMove(params, true);
    }

    /** Adds (or, when move, also re-parents) nodes; a child listed before its parent waits for it. */
    private static void addOrMove(List<OrgParam> params, boolean move) {
        List<OrgParam> waiting = new ArrayList<>();
        for (OrgParam p : params) {
            if (schema(p) != null && org(p) != null) {
                waiting.add(p);
            }
        }
        for (boolean progress = true; progress; ) {
            progress = false;
            for (OrgParam p : new ArrayList<>(waiting)) {
                DynamicObject schema = schema(p);
                DynamicObject parent = node(schema, p.getParentId());
                if (parent == null) {
                    fail(p, "the parent org " + p.getParentId() + " is not in the view " + p.getDuty());
                    continue;
                }
                DynamicObject node = node(schema, p.getId());
                if (node != null && !move) {
                    fail(p, "the org " + p.getId() + " is already in the view " + p.getDuty());
                } else if (node != null && (parent.getString("longnumber") + "!").startsWith(node.getString("longnumber") + "!")) {
                    fail(p, "the org " + p.getId() + " can't move under itself");
                } else if (node != null) {
                    long oldParent = node.getLong("parent_id");
                    String oldLongNumber = node.getString("longnumber");
                    String newLongNumber = parent.getString("longnumber") + "!" + org(p).getString("number");
                    for (DynamicObject n : nodes(schema)) {
                        String longNumber = n.getString("longnumber");
                        if (longNumber.equals(oldLongNumber) || longNumber.startsWith(oldLongNumber + "!")) {
                            n.set("longnumber", newLongNumber + longNumber.substring(oldLongNumber.length()));
                            if (n.getLong("org_id") == p.getId()) {
                                n.set("parent", p.getParentId());
                            }
                            Store.save(n);
                        }
                    }
                    fixLeaf(schema, parent.getLong("org_id"));
                    fixLeaf(schema, oldParent);
                    p.setSuccess(true);
                } else {
                    add(schema, p, parent);
                    p.setSuccess(true);
                }
                waiting.remove(p);
                progress = true;
            }
        }
    }

    /** Deletes nodes (one not in the view is gone already); a node stays while it has children not deleted with it. */
    public static void deleteDuty(List<OrgParam> params) {
        List<OrgParam> waiting = new ArrayList<>();
        for (OrgParam p : params) {
            DynamicObject schema = schema(p);
            if (schema != null && node(schema, p.getId()) == null) {
                p.setSuccess(true);
            } else if (schema != null) {
                waiting.add(p);
            }
        }
        for (boolean progress = true; progress; ) {
            progress = false;
            for (OrgParam p : new ArrayList<>(waiting)) {
                DynamicObject schema = schema(p);
                DynamicObject node = node(schema, p.getId());
                if (children(schema, p.getId()) > 0) {
                    fail(p, "the org " + p.getId() + " has subordinate orgs in the view " + p.getDuty());
                    continue;
                }
                DeleteServiceHelper.delete(STRUCTURE, new QFilter("id", "=", node.getPkValue()).toArray());
                fixLeaf(schema, node.getLong("parent_id"));
                p.setSuccess(true);
                p.setMsg(null);
                waiting.remove(p);
                progress = true;
            }
        }
    }

    private static void add(DynamicObject schema, OrgParam p, DynamicObject parent) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject(STRUCTURE);
        node.set("view", schema);
        node.set("org", p.getId());
        node.set("parent", parent == null ? null : p.getParentId());
        String number = org(p).getString("number");
        node.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        node.set("isleaf", true);
        node.set("enable", true);
        Store.save(node);
        if (parent != null) {
            fixLeaf(schema, p.getParentId());
        }
    }

    private static void fixLeaf(DynamicObject schema, long orgId) {
        DynamicObject node = node(schema, orgId);
        if (node != null) {
            node.set("isleaf", children(schema, orgId) == 0);
            Store.save(node);
        }
    }

    private static DynamicObject schema(OrgParam p) {
        DynamicObject[] schemas = BusinessDataServiceHelper.load(SCHEMA, "id", new QFilter("number", "=", p.getDuty()).toArray());
        if (schemas.length == 0) {
            fail(p, "view schema " + p.getDuty() + " does not exist");
            return null;
        }
        return schemas[0];
    }

    private static DynamicObject org(OrgParam p) {
        DynamicObject org = Store.load("bos_org", p.getId());
        if (org == null) {
            fail(p, "org " + p.getId() + " does not exist");
        }
        return org;
    }

    private static DynamicObject[] nodes(DynamicObject schema) {
        return BusinessDataServiceHelper.load(STRUCTURE, "id", new QFilter("view", "=", schema.getPkValue()).toArray());
    }

    private static DynamicObject node(DynamicObject schema, long orgId) {
        QFilter filter = new QFilter("view", "=", schema.getPkValue()).and("org", "=", orgId);
        DynamicObject[] nodes = BusinessDataServiceHelper.load(STRUCTURE, "id", filter.toArray());
        return orgId == 0 || nodes.length == 0 ? null : nodes[0];
    }

    private static int children(DynamicObject schema, long orgId) {
        QFilter filter = new QFilter("view", "=", schema.getPkValue()).and("parent", "=", orgId);
        return BusinessDataServiceHelper.load(STRUCTURE, "id", filter.toArray()).length;
    }

    private static void fail(OrgParam p, String msg) {
        p.setSuccess(false);
        p.setMsg(msg);
    }
}
