package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Stand-in for the host platform: one message about one data entity of an operation.
 */
public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
