/*
 * Holds a row's values by field name, each filled with its field's empty value when the row is
 * built. A read resolves a reference field through Store. A field name plus "_id" reads the raw
 * id, or 0 when it is unset. A dotted name walks through the referenced rows and gives null at a
 * missing link. A row with no type answers only the keys it was given and throws for any other.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: one row of an entity, or of an entry. It holds every field of
 * its type; a reference holds the id and is read back as the referenced row, loaded from the
 * store. A row made by a query (no type) holds just the selected keys.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (Field f : type.getAllFields().values()) {
                values.put(f.name, f.emptyValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        if (type == null) {
            if (!values.containsKey(name)) {
                throw new IllegalArgumentException("no field " + name + " in the query row " + values.keySet());
            }
            return values.get(name);
        }
        Field f = type.getField(name);
        if (f != null) {
            return f.isReference() ? Store.findReference(f, this, (Long) values.get(name)) : values.get(name);
        }
        Field ref = idOf(name);
        if (ref != null) {
            Object id = values.get(ref.name);
            return id == null ? 0L : id;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        if (type == null) {
            values.put(name, value);
            return;
        }
        Field f = type.getField(name);
        if (f == null) {
            f = idOf(name);
        }
        if (f == null) {
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        }
        if (f.isCollection()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(f.name);
            Collection<DynamicObject> newRows = value == null ? new ArrayList<>() : new ArrayList<>((Collection<DynamicObject>) value);
            rows.clear();
            rows.addAll(newRows);
        } else {
            values.put(f.name, f.convert(value));
        }
    }

    /** The reference field that name (field + "_id") reads the id of, or null. */
    private Field idOf(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        Field f = type.getField(name.substring(0, name.length() - 3));
        return f != null && f.isReference() ? f : null;
    }

    /** The value as held: a reference gives its id (or null), not the referenced row. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return Long.parseLong((String) v);
        }
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return Integer.parseInt((String) v);
        }
        return v == null ? 0 : ((Number) v).intValue();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return v instanceof Number ? ((Number) v).longValue() != 0 : Boolean.TRUE.equals(v);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** A deep copy: entry rows copied, references kept by id. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) c.values.get(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
            } else {
                c.values.put(e.getKey(), v instanceof LocaleString ? LocaleString.fromMap((LocaleString) v) : v);
            }
        }
        return c;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}
