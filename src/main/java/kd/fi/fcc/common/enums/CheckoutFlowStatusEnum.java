/*
 * Holds the flow status codes; CheckOutViewUtil writes the unconfirm code into each new empty
 * flow.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账流程状态
 */
public enum CheckoutFlowStatusEnum {
    // 未确认
    unconfirm("1"),
    // 已确认
    confirm("2");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
