/*
 * Maps each checkout cycle to the string code stored in a plan's method field, read through
 * getValue.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账周期
 */
public enum CheckoutCycleEnum {
    // 月结
    MONTH_END("1"),
    // 日结
    DAY_END("2");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
