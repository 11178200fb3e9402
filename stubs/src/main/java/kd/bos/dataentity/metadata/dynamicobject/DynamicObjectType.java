package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/**
 * Stand-in for the host platform: the type of an entity or of an entry row, read from
 * metadata/&lt;entity&gt;.json by kd.bos.stub.Store. Each field knows its kind and converts
 * values to it as a database column would.
 */
public class DynamicObjectType {

    private final String name;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, String> operationTypes = new LinkedHashMap<>();
    private final Map<String, List<String>> operationPlugins = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Field key -> field. */
    public Map<String, Field> getAllFields() {
        return fields;
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    public void addOperation(String key, String type, List<String> plugins) {
        operationTypes.put(key, type);
        operationPlugins.put(key, plugins);
    }

    public String getOperationType(String key) {
        return operationTypes.get(key);
    }

    public List<String> getOperationPlugins(String key) {
        return operationPlugins.get(key);
    }

    /** One field: kind is text, ltext, int, long, bool, date, ref, refby, mref or entry. */
    public static class Field {
        public final String name;
        public final String kind;
        /** ref and mref: the referenced entity; refby: the field naming it. */
        public final String target;
        /** entry and mref: the type of their rows. */
        public final DynamicObjectType rowType;

        public Field(String name, String kind, String target, DynamicObjectType rowType) {
            this.name = name;
            this.kind = kind;
            this.target = target;
            this.rowType = rowType;
        }

        public boolean isReference() {
            return "ref".equals(kind) || "refby".equals(kind);
        }

        public boolean isCollection() {
            return "entry".equals(kind) || "mref".equals(kind);
        }

        public Object emptyValue() {
            switch (kind) {
                case "long":
                    return 0L;
                case "bool":
                    return Boolean.FALSE;
                case "entry":
                    return new DynamicObjectCollection(rowType);
                case "mref":
                    return new MulBasedataDynamicObjectCollection(rowType);
                default:
                    return null;
            }
        }

        /** The value as the column of this kind holds it; references hold the id or null. */
        public Object convert(Object v) {
            if (v instanceof LocaleString && !"ltext".equals(kind)) {
                v = v.toString();
            }
            switch (kind) {
                case "text":
                    if (v instanceof Boolean) {
                        return (Boolean) v ? "1" : "0";
                    }
                    return v == null ? null : String.valueOf(v);
                case "ltext":
                    if (v == null) {
                        return null;
                    }
                    return v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(String.valueOf(v));
                case "int":
                    Long i = toLong(v);
                    return i == null ? null : i.intValue();
                case "long":
                    Long l = toLong(v);
                    return l == null ? 0L : l;
                case "bool":
                    if (v instanceof String) {
                        return "1".equals(v) || "true".equalsIgnoreCase((String) v);
                    }
                    return v instanceof Number ? ((Number) v).longValue() != 0 : Boolean.TRUE.equals(v);
                case "date":
                    if (v instanceof String) {
                        return kd.bos.stub.Store.parseDate((String) v);
                    }
                    return (Date) v;
                case "ref":
                case "refby":
                    Long id = v instanceof DynamicObject ? (Long) ((DynamicObject) v).getPkValue() : toLong(v);
                    return id == null || id == 0L ? null : id;
                default:
                    throw new IllegalArgumentException(name + " is an entry");
            }
        }

        private static Long toLong(Object v) {
            if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
                return null;
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? 1L : 0L;
            }
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(((String) v).trim());
        }
    }
}
