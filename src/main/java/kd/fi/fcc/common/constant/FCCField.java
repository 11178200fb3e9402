package kd.fi.fcc.common.constant;

/**
 * 字段名工具
 */
public class FCCField {

    /**
     * 基础资料字段的id属性名，如 org -> org_id
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
