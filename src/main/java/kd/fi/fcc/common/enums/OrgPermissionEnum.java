/*
 * Holds the string key of the org view permission item, read through getValue.
 */
package kd.fi.fcc.common.enums;

/**
 * 组织权限项
 */
public enum OrgPermissionEnum {
    // 查看
    VIEW("view");

    private final String value;

    OrgPermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
