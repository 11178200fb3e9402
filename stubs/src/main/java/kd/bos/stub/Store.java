/*
 * Unlike a database, nothing here outlasts the process: rows carry over between runs only through
 * loadJson and toJson, and the tables are static, so a save or delete is seen at once by every
 * caller, with no isolation per connection or transaction.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: entity metadata read from metadata/&lt;entity&gt;.json
 * on the classpath, the rows of each entity kept in memory (copied on save and on load, references
 * kept by id), QFilter evaluated as SQL would over a header joined with its entry rows, snapshots
 * for transactions, and the JSON data file that the runner reads and writes.
 */
public final class Store {

    private static final Object MISSING = new Object();
    private static final Field BOOL = new Field("", "bool", null, null);
    private static final Field DATE = new Field("", "date", null, null);
    private static final Field LONG = new Field("", "long", null, null);
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    // ---- metadata

    public static synchronized DynamicObjectType type(String entity) {
        DynamicObjectType t = TYPES.get(entity);
        if (t == null) {
            String text = resource("metadata/" + entity + ".json");
            if (text == null) {
                throw new IllegalArgumentException("no metadata for the entity " + entity);
            }
            JSONObject meta = JSON.parseObject(text);
            t = parseType(entity, meta.getJSONObject("fields"), false);
            JSONObject ops = meta.getJSONObject("operations");
            if (ops != null) {
                for (String key : ops.keySet()) {
                    JSONObject op = ops.getJSONObject(key);
                    JSONArray plugins = op.getJSONArray("plugins");
                    t.addOperation(key, op.getString("type"), plugins == null ? Collections.emptyList() : plugins.toJavaList(String.class));
                }
            }
            TYPES.put(entity, t);
        }
        return t;
    }

    public static boolean knows(String entity) {
        return entity != null && (TYPES.containsKey(entity) || !entity.trim().isEmpty() && resource("metadata/" + entity + ".json") != null);
    }

    private static DynamicObjectType parseType(String name, JSONObject fields, boolean row) {
        DynamicObjectType t = new DynamicObjectType(name);
        Map<String, Field> all = t.getAllFields();
        all.put("id", new Field("id", "long", null, null));
        if (row) {
            all.put("seq", new Field("seq", "int", null, null));
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            if (spec instanceof JSONObject) {
                all.put(key, new Field(key, "entry", null, parseType(name + "." + key, (JSONObject) spec, true)));
                continue;
            }
            String[] kind = spec.toString().split(":");
            DynamicObjectType rowType = null;
            if ("mref".equals(kind[0])) {
                rowType = new DynamicObjectType(name + "." + key);
                rowType.getAllFields().put("id", new Field("id", "long", null, null));
                rowType.getAllFields().put("fbasedataid", new Field("fbasedataid", "ref", kind[1], null));
            }
            all.put(key, new Field(key, kind[0], kind.length > 1 ? kind[1] : null, rowType));
        }
        return t;
    }

    public static String resource(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : Store.class.getClassLoader()).getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- rows

    public static synchronized void reset() {
        tables = new HashMap<>();
        nextId = 100000L;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * Ids count up by one from 100000 after each reset, and giveIds moves the counter past any
     * larger id a loaded or saved row already has. Where the platform hands out ids from its own
     * generator, the same data file and operation here give the same new ids on every run.
     */
    public static synchronized long newId() {
        return nextId++;
    }

    /** The stored row (not a copy), or null. */
    private static DynamicObject stored(String entity, Long id) {
        LinkedHashMap<Long, DynamicObject> t = tables.get(entity);
        return t == null || id == null ? null : t.get(id);
    }

    /** A copy of the stored row, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject o = stored(entity, toId(id));
        return o == null ? null : o.copy();
    }

    /** The row that a reference field of owner points at, read from the store now. */
    public static DynamicObject findReference(Field f, DynamicObject owner, Long id) {
        String entity = entityOf(f, owner);
        return id == null || !knows(entity) ? null : load(entity, id);
    }

    private static String entityOf(Field f, DynamicObject owner) {
        return "refby".equals(f.kind) ? (String) owner.getRaw(f.target) : f.target;
    }

    public static Long toId(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id).trim());
    }

    /** Saves a copy: ids go to the object and its rows that have none; masterid follows id. */
    public static synchronized DynamicObject save(DynamicObject o) {
        giveIds(o);
        DynamicObjectType t = o.getDynamicObjectType();
        if (t.getField("masterid") != null && o.getLong("masterid") == 0L) {
            o.set("masterid", o.getPkValue());
        }
        table(t.getName()).put(o.getLong("id"), o.copy());
        return o;
    }

    private static void giveIds(DynamicObject o) {
        long id = o.getLong("id");
        if (id == 0L) {
            o.set("id", newId());
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        for (Field f : o.getDynamicObjectType().getAllFields().values()) {
            if (f.isCollection()) {
                for (DynamicObject row : (DynamicObjectCollection) o.getRaw(f.name)) {
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        int n = 0;
        for (Object id : ids) {
            n += table(entity).remove(toId(id)) == null ? 0 : 1;
        }
        return n;
    }

    // ---- transactions

    public static synchronized Object snapshot() {
        // A snapshot copies each table's map but not its row objects. That is enough because save
        // puts a fresh copy into the map rather than changing the stored row. Restoring replaces
        // every table, so writes made in the meantime by any caller are undone too, unlike a
        // database rollback, which undoes only its own transaction.
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public static synchronized void restore(Object snapshot) {
        tables = new HashMap<>();
        ((Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot).forEach((k, v) -> tables.put(k, new LinkedHashMap<>(v)));
    }

    // ---- queries

    /** Copies of the rows of which one header-and-entry-rows join satisfies every filter. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        List<String> entries = entriesUsed(type(entity), filters, Collections.emptyList());
        for (DynamicObject h : ordered(entity, orderBy)) {
            for (Map<String, DynamicObject> join : joins(h, entries)) {
                if (test(h, join, filters)) {
                    result.add(h.copy());
                    break;
                }
            }
        }
        return top >= 0 && result.size() > top ? result.subList(0, top) : result;
    }

    /** Flat rows, one per join that satisfies the filters, keyed by the selected strings. */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String> keys = new ArrayList<>();
        for (String k : select.split(",")) {
            if (!k.trim().isEmpty()) {
                keys.add(k.trim());
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        List<String> entries = entriesUsed(type(entity), filters, keys);
        for (DynamicObject h : ordered(entity, orderBy)) {
            for (Map<String, DynamicObject> join : joins(h, entries)) {
                if (top >= 0 && result.size() >= top) {
                    return result;
                }
                if (test(h, join, filters)) {
                    DynamicObject row = new DynamicObject(null);
                    for (String k : keys) {
                        Object v = resolve(h, join, k)[0];
                        row.set(k, v == MISSING ? null : v);
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static List<DynamicObject> ordered(String entity, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>(table(entity).values());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(h -> (Comparable) sortKey(h, p[0]),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows;
    }

    private static Object sortKey(DynamicObject h, String path) {
        Object[] vk = resolve(h, Collections.emptyMap(), path);
        return vk[0] == MISSING ? null : normalize((String) vk[1], vk[0]);
    }

    private static List<String> entriesUsed(DynamicObjectType t, QFilter[] filters, List<String> keys) {
        List<String> paths = new ArrayList<>(keys);
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, paths);
            }
        }
        List<String> entries = new ArrayList<>();
        for (String p : paths) {
            String head = p.split("\\.")[0];
            Field f = t.getField(head);
            if (f != null && "entry".equals(f.kind) && !entries.contains(head)) {
                entries.add(head);
            }
        }
        return entries;
    }

    private static void collect(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        paths.add(f.getProperty());
        for (Object[] nest : f.getNests()) {
            collect((QFilter) nest[1], paths);
        }
    }

    /** Every combination of one row of each entry (null for an empty entry, as a left join). */
    private static List<Map<String, DynamicObject>> joins(DynamicObject h, List<String> entries) {
        List<Map<String, DynamicObject>> joins = new ArrayList<>();
        joins.add(new HashMap<>());
        for (String entry : entries) {
            List<DynamicObject> rows = new ArrayList<>((DynamicObjectCollection) h.getRaw(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> join : joins) {
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> j = new HashMap<>(join);
                    j.put(entry, row);
                    next.add(j);
                }
            }
            joins = next;
        }
        return joins;
    }

    private static boolean test(DynamicObject h, Map<String, DynamicObject> join, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(h, join, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject h, Map<String, DynamicObject> join, QFilter f) {
        boolean r = compare(resolve(h, join, f.getProperty()), f.getCP().trim().toLowerCase(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean n = test(h, join, (QFilter) nest[1]);
            r = "and".equals(nest[0]) ? r && n : r || n;
        }
        return r;
    }

    /**
     * The value of a property path and its field's kind. A reference gives its id; a path through a
     * missing joined row or a missing referenced row gives MISSING, which no comparison matches.
     */
    private static Object[] resolve(DynamicObject h, Map<String, DynamicObject> join, String path) {
        String[] segs = path.split("\\.");
        DynamicObject cur = h;
        int i = 0;
        Field head = h.getDynamicObjectType().getField(segs[0]);
        if (head != null && "entry".equals(head.kind)) {
            cur = join.get(segs[0]);
            if (cur == null) {
                return new Object[]{MISSING, "long"};
            }
            if (segs.length == 1) {
                return new Object[]{cur.getRaw("id"), "long"};
            }
            i = 1;
        }
        for (; ; i++) {
            String seg = segs[i];
            Field f = cur.getDynamicObjectType().getField(seg);
            if (f == null && seg.endsWith("_id")) {
                f = cur.getDynamicObjectType().getField(seg.substring(0, seg.length() - 3));
                if (f != null && f.isReference() && i == segs.length - 1) {
                    return new Object[]{cur.getRaw(f.name) == null ? 0L : cur.getRaw(f.name), "long"};
                }
            }
            if (f == null) {
                throw new IllegalArgumentException("no property " + path + " in " + h.getDynamicObjectType().getName());
            }
            Object raw = cur.getRaw(seg);
            boolean idNext = i == segs.length - 2 && "id".equals(segs[i + 1]);
            if (i == segs.length - 1 || (f.isReference() && idNext)) {
                return f.isReference() ? new Object[]{raw == null ? 0L : raw, "long"} : new Object[]{raw, f.kind};
            }
            if (!f.isReference()) {
                throw new IllegalArgumentException("no property " + path + " in " + h.getDynamicObjectType().getName());
            }
            String entity = entityOf(f, cur);
            cur = raw == null || !knows(entity) ? null : stored(entity, (Long) raw);
            if (cur == null) {
                return new Object[]{MISSING, "long"};
            }
        }
    }

    private static boolean compare(Object[] vk, String cp, Object expected) {
        if (vk[0] == MISSING) {
            return false;
        }
        String kind = (String) vk[1];
        Object actual = normalize(kind, vk[0]);
        switch (cp) {
            case "=":
                return Objects.equals(actual, normalize(kind, expected));
            case "!=":
            case "<>":
                return !Objects.equals(actual, normalize(kind, expected));
            case "in":
            case "not in":
                Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
                        : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Collections.singletonList(expected);
                boolean in = false;
                for (Object v : values) {
                    in |= Objects.equals(actual, normalize(kind, v));
                }
                return "in".equals(cp) == in;
            default:
                Object e = normalize(kind, expected);
                if (actual == null || e == null) {
                    return false;
                }
                int c = ((Comparable) actual).compareTo(e);
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unknown compare operator " + cp);
                }
        }
    }

    /** A value as its kind's column compares it; null is the kind's empty value. */
    private static Object normalize(String kind, Object v) {
        switch (kind) {
            case "text":
            case "ltext":
                return v == null ? "" : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            case "bool":
                return BOOL.convert(v);
            case "date":
                Date d = (Date) DATE.convert(v);
                return d == null ? null : d.getTime();
            default:
                return LONG.convert(v);
        }
    }

    // ---- the data file

    public static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** Adds the rows of a data file: {"entity": [rows]}, references by id, entry rows nested. */
    public static void loadJson(String json) {
        JSONObject root = JSON.parseObject(json);
        for (String entity : root.keySet()) {
            for (Object row : root.getJSONArray(entity)) {
                save(fromJson(type(entity), (JSONObject) row));
            }
        }
    }

    public static DynamicObject fromJson(DynamicObjectType t, JSONObject row) {
        DynamicObject o = new DynamicObject(t);
        for (String key : row.keySet()) {
            Field f = t.getField(key);
            Object v = row.get(key);
            if (f != null && f.isCollection() && v != null) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    if ("mref".equals(f.kind) && !(r instanceof JSONObject)) {
                        rows.addNew().set("fbasedataid", r);
                    } else {
                        rows.add(fromJson(f.rowType, (JSONObject) r));
                    }
                }
            } else {
                o.set(key, v);
            }
        }
        return o;
    }

    /** Every stored row, as the data file holds them. */
    public static synchronized String toJson() {
        Map<String, Object> root = new TreeMap<>();
        tables.forEach((entity, rows) -> {
            if (!rows.isEmpty()) {
                List<Object> list = new ArrayList<>();
                rows.values().forEach(o -> list.add(toJson(o)));
                root.put(entity, list);
            }
        });
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat);
    }

    private static Map<String, Object> toJson(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Field f : o.getDynamicObjectType().getAllFields().values()) {
            Object v = o.getRaw(f.name);
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add("mref".equals(f.kind) ? r.getRaw("fbasedataid") : toJson(r));
                }
                v = rows.isEmpty() ? null : rows;
            } else if (v instanceof Date) {
                String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
                v = s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
            } else if (v instanceof LocaleString && ((LocaleString) v).size() == 1) {
                v = v.toString();
            }
            if (v != null) {
                m.put(f.name, v);
            }
        }
        return m;
    }
}
