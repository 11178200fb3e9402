/*
 * Maps the two kinds of checkout task, a task set or a manual task, to their stored type codes.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账任务类型
 */
public enum TaskTypeEnum {
    // 任务集
    TASK_SET("1"),
    // 手工任务
    MANUAL_TASKS("2");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
