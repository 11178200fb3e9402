package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Stand-in for the host platform: one message about one data entity of an operation.
 */
public class ValidationErrorInfo implements IOperateInfo {

    private final String message;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
