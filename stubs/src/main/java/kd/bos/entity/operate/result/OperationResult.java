package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Stand-in for the host platform: what an operation gives back, success and its messages.
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The message set, else the messages of the result's infos, one a line. */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        infos.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }
}
