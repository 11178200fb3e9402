/*
 * Gives the planstatus code that a released checkout plan stores, read through getType.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账计划状态
 */
public enum CheckoutPlanStatusEnum {
    // 已发布
    RELEASE("B");

    private final String type;

    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
