/*
 * Holds the stored task status code for a task that has not started.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账任务状态
 */
public enum TaskStatusEnum {
    // 未开始
    NOT_START("a");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
