package kd.bos.org.model;

/**
 * Stand-in for the host platform: the org platform's answer.
 */
public class OrgApiResult {

    private final boolean success;
    private final String errorMsg;

    public OrgApiResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
