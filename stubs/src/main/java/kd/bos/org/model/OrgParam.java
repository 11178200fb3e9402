package kd.bos.org.model;

/**
 * Stand-in for the host platform: one org node to add, move or delete in a view schema (duty);
 * the org platform reports on it whether it succeeded, and why not.
 */
public class OrgParam {

    private long id;
    private String duty;
    private long parentId;
    private boolean success;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
