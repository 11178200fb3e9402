/*
 * Holds the stored code for a task's normal delay status, read through getType.
 */
package kd.fi.fcc.common.enums;

/**
 * 任务延期状态
 */
public enum DelayStatusEnum {
    // 正常
    NORMAL("0");

    private final String type;

    DelayStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
