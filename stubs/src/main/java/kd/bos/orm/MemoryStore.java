// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.orm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The database of this stand-in, loaded from a JSON data file
 * {@code { "<entity>": { "fields": { "<path>": "<type>" }, "rows": [ { ... } ] } }}.
 * Types: string, long, int, decimal, boolean, date ({@code yyyy-MM-dd} or {@code yyyy-MM-dd HH:mm:ss}),
 * or the name of another entity of the file: a reference holding that entity's id. "id" is an
 * implicit long field. A path with a dot ("entryentity.material") is an entry field: an entity with
 * entries has one row per entry, header fields repeated. A field a row leaves out reads as its
 * column's empty value: 0 for numbers and references, "" for text, false for booleans, null for dates.
 * Unknown entities, types, fields and operators are refused, as a database refuses them.
 */
public final class MemoryStore {
    private static final Set<String> TYPES = Set.of("string", "long", "int", "decimal", "boolean", "date");
    /**
     * All data lives in this static map, held in memory and replaced whole by each loadJson call,
     * with nothing written back. The platform's ORM reads and writes a relational database
     * instead.
     */
    private static volatile Map<String, Entity> entities = Map.of();

    private MemoryStore() {
    }

    private static final class Entity {
        final String name;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, Object>> rows = new ArrayList<>();
        final Map<Object, List<Map<String, Object>>> byId = new HashMap<>();

        Entity(String name) {
            this.name = name;
            fields.put("id", "long");
        }

        Map<String, Object> first(Object id) {
            List<Map<String, Object>> rows = byId.get(id);
            return rows == null ? null : rows.get(0);
        }
    }

    public static void load(Path jsonFile) {
        try {
            loadJson(Files.readString(jsonFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces the whole store with the entities of the JSON text. */
    public static void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        Map<String, Entity> map = new LinkedHashMap<>();
        for (String name : root.keySet()) {
            Entity e = new Entity(name);
            JSONObject fields = root.getJSONObject(name).getJSONObject("fields");
            if (fields != null) {
                fields.forEach((path, type) -> e.fields.put(path, String.valueOf(type)));
            }
            if (!"long".equals(e.fields.get("id"))) {
                throw new IllegalArgumentException("Entity " + name + ": id must be long");
            }
            map.put(name, e);
        }
        for (Entity e : map.values()) {
            e.fields.forEach((path, type) -> {
                if (!TYPES.contains(type) && !map.containsKey(type)) {
                    throw new IllegalArgumentException("Field " + path + " of " + e.name + ": unknown type or entity " + type);
                }
            });
            JSONArray rows = root.getJSONObject(e.name).getJSONArray("rows");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                JSONObject raw = rows.getJSONObject(i);
                Map<String, Object> row = new HashMap<>();
                for (String path : raw.keySet()) {
                    String type = e.fields.get(path);
                    if (type == null) {
                        throw new IllegalArgumentException("Row " + i + " of " + e.name + ": undeclared field " + path);
                    }
                    Object v = convert(raw.get(path), type, e.name + " row " + i + " " + path);
                    if (v != null) {
                        row.put(path, v);
                    }
                }
                e.rows.add(row);
                e.byId.computeIfAbsent(row.getOrDefault("id", 0L), id -> new ArrayList<>()).add(row);
            }
        }
        entities = map;
    }

    public static boolean hasEntity(String name) {
        return entities.containsKey(name);
    }

    /** A date in the store's formats, yyyy-MM-dd or yyyy-MM-dd HH:mm:ss; null for other text. */
    public static Date parseDate(String text) {
        String s = text.trim();
        SimpleDateFormat f = new SimpleDateFormat(s.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
        f.setLenient(false);
        try {
            return s.length() == 10 || s.length() == 19 ? f.parse(s) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /** The entity's type: id, the header fields and one property per entry. */
    public static MainEntityType entityType(String name) {
        return entityType(entity(name));
    }

    /**
     * The select behind the query helpers. selectFields: {@code path}, {@code path alias} or
     * {@code path as alias}, comma-separated (a reference gives its id); null filters are skipped;
     * orderBys: {@code f} or {@code f desc}, comma-separated, by alias or path; top < 0 for all rows.
     * Fills names and types (long for references) and returns the rows. A query touching no entry
     * gives one row per header.
     */
    public static List<Object[]> select(String entity, String selectFields, QFilter[] filters, String orderBys,
            int top, List<String> names, List<String> types) {
        Entity e = entity(entity);
        Set<String> touched = new HashSet<>();
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] p = item.trim().split("\\s+");
            if (p[0].isEmpty() || p.length > 3 || p.length == 3 && !"as".equalsIgnoreCase(p[1])) {
                throw new IllegalArgumentException("Bad select item '" + item + "' on " + entity);
            }
            String type = (String) walk(e, null, p[0])[1];
            paths.add(p[0]);
            names.add(p[p.length - 1]);
            types.add(TYPES.contains(type) ? type : "long");
            touched.add(entryOf(e, p[0]));
        }
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                f.test(path -> {
                    walk(e, null, path);
                    touched.add(entryOf(e, path));
                    return null;
                });
                fs.add(f);
            }
        }
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (String item : orderBys == null ? new String[0] : orderBys.split(",")) {
            String[] p = item.trim().split("\\s+");
            if (p[0].isEmpty() && p.length == 1) {
                continue;
            }
            if (p[0].isEmpty() || p.length > 2 || p.length == 2 && !p[1].matches("(?i)asc|desc")) {
                throw new IllegalArgumentException("Bad order item '" + item + "' on " + entity);
            }
            String path = names.contains(p[0]) ? paths.get(names.indexOf(p[0])) : p[0];
            walk(e, null, path);
            touched.add(entryOf(e, path));
            Comparator<Map<String, Object>> c = (a, b) -> compare(walk(e, a, path)[0], walk(e, b, path)[0]);
            order = order.thenComparing(p.length == 2 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        touched.remove(null);
        Set<String> entries = entryNames(e.fields.keySet());
        Set<Object> seen = new HashSet<>();
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> row : e.rows) {
            Set<String> own = entryNames(row.keySet());
            // with several entries a row holds one of them: skip rows of an entry the query does not touch
            if (entries.size() > 1 && !touched.isEmpty() && !own.isEmpty() && !own.containsAll(touched)) {
                continue;
            }
            // Each filter is tested row by row in memory against values found by walk. The
            // platform's ORM turns query filters into SQL and runs them on the database.
            if (fs.stream().allMatch(f -> f.test(path -> walk(e, row, path)[0]))
                    && (entries.isEmpty() || !touched.isEmpty() || seen.add(row.getOrDefault("id", 0L)))) {
                hits.add(row);
            }
        }
        hits.sort(order);
        List<Object[]> out = new ArrayList<>();
        for (Map<String, Object> row : hits) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(paths.stream().map(path -> walk(e, row, path)[0]).toArray());
        }
        return out;
    }

    /**
     * The stored object of that id with references loaded as objects and entries as collections;
     * properties (comma-separated, id always kept) narrows it, null for all. Null for 0 or an unknown id.
     */
    public static DynamicObject loadObject(String entity, Object pk, String properties) {
        Entity e = entity(entity);
        Object v = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        Long id = v instanceof Number ? (Long) ((Number) v).longValue()
                : v != null && v.toString().trim().matches("-?\\d+") ? Long.valueOf(v.toString().trim()) : null;
        if (id == null) {
            return null;
        }
        Set<String> props = null;
        if (properties != null) {
            props = new LinkedHashSet<>(List.of("id"));
            for (String p : properties.split(",")) {
                if (!p.isBlank()) {
                    props.add(p.trim());
                }
            }
        }
        return load(e, id, props, new HashMap<>());
    }

    private static DynamicObject load(Entity e, Object id, Set<String> props, Map<String, Object> memo) {
        List<Map<String, Object>> rows = e.byId.get(id);
        if (rows == null || Long.valueOf(0L).equals(id)) {
            return null;
        }
        String key = e.name + "#" + id;
        if (props == null && memo.containsKey(key)) {
            return (DynamicObject) memo.get(key);
        }
        DynamicObjectType type = props == null ? (DynamicObjectType) memo.computeIfAbsent(e.name, n -> entityType(e))
                : new MainEntityType(e.name);
        if (props != null) {
            MainEntityType full = entityType(e);
            for (String p : props) {
                if (full.findProperty(p) == null) {
                    throw new IllegalArgumentException("Entity " + e.name + " has no property " + p);
                }
                type.addProperty(p);
            }
        }
        DynamicObject o = new DynamicObject(type);
        if (props == null) {
            memo.put(key, o);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            String n = p.getName();
            if (e.fields.containsKey(n)) {
                o.set(n, objectValue(e, rows.get(0), n, memo));
                continue;
            }
            DynamicObjectType entryType = (DynamicObjectType) memo.computeIfAbsent(e.name + "." + n, k -> {
                DynamicObjectType t = new DynamicObjectType(n);
                e.fields.keySet().stream().filter(f -> f.startsWith(n + ".")).forEach(f -> t.addProperty(f.substring(n.length() + 1)));
                return t;
            });
            DynamicObjectCollection entries = new DynamicObjectCollection(entryType);
            for (Map<String, Object> row : rows) {
                if (row.keySet().stream().anyMatch(f -> f.startsWith(n + "."))) {
                    DynamicObject entry = new DynamicObject(entryType);
                    for (IDataEntityProperty ep : entryType.getProperties()) {
                        entry.set(ep.getName(), objectValue(e, row, n + "." + ep.getName(), memo));
                    }
                    entries.add(entry);
                }
            }
            o.set(n, entries);
        }
        return o;
    }

    private static Object objectValue(Entity e, Map<String, Object> row, String path, Map<String, Object> memo) {
        String type = e.fields.get(path);
        Object v = row.containsKey(path) ? row.get(path) : empty(type);
        return TYPES.contains(type) ? v : load(entity(type), v, null, memo);
    }

    private static MainEntityType entityType(Entity e) {
        MainEntityType type = new MainEntityType(e.name);
        e.fields.keySet().forEach(f -> type.addProperty(f.indexOf('.') < 0 ? f : f.substring(0, f.indexOf('.'))));
        return type;
    }

    private static Entity entity(String name) {
        Entity e = entities.get(name);
        if (e == null) {
            throw new IllegalArgumentException("The store has no entity " + name);
        }
        return e;
    }

    /** {value, declared type} of a path on a row (null row: the empty value), walking references. */
    private static Object[] walk(Entity e, Map<String, Object> row, String path) {
        String base = base(e, path);
        String type = e.fields.get(base);
        Object v = row == null || !row.containsKey(base) ? empty(type) : row.get(base);
        if (base.length() == path.length()) {
            return new Object[] {v, type};
        }
        String rest = path.substring(base.length() + 1);
        if ("id".equals(rest)) {
            return new Object[] {v, "long"};
        }
        Entity target = entity(type);
        return walk(target, row == null ? null : target.first(v), rest);
    }

    /** The declared field a path starts with: the path itself or a reference it walks through. */
    private static String base(Entity e, String path) {
        if (e.fields.containsKey(path)) {
            return path;
        }
        for (int i = path.indexOf('.'); i > 0; i = path.indexOf('.', i + 1)) {
            String type = e.fields.get(path.substring(0, i));
            if (type != null && !TYPES.contains(type)) {
                return path.substring(0, i);
            }
        }
        throw new IllegalArgumentException("Entity " + e.name + " has no field " + path);
    }

    private static String entryOf(Entity e, String path) {
        String base = base(e, path);
        return base.indexOf('.') < 0 ? null : base.substring(0, base.indexOf('.'));
    }

    private static Set<String> entryNames(Collection<String> paths) {
        return paths.stream().filter(f -> f.indexOf('.') > 0).map(f -> f.substring(0, f.indexOf('.'))).collect(Collectors.toSet());
    }

    private static Object empty(String type) {
        switch (type) {
            case "string": return "";
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "date": return null;
            default: return 0L;
        }
    }

    private static Object convert(Object v, String type, String where) {
        if (v == null) {
            return null;
        }
        String s = v.toString().trim();
        if (v instanceof JSONObject || v instanceof JSONArray) {
            throw new IllegalArgumentException(where + ": not a " + type + ": " + s);
        }
        switch (type) {
            case "string":
                return v.toString();
            case "boolean":
                if (v instanceof Boolean || s.matches("(?i)true|false|1|0")) {
                    return "true".equalsIgnoreCase(s) || "1".equals(s);
                }
                break;
            case "date":
                Date d = s.isEmpty() ? null : parseDate(s);
                if (d != null || s.isEmpty()) {
                    return d;
                }
                break;
            default:
                if (s.isEmpty()) {
                    return null;
                }
                try {
                    BigDecimal n = new BigDecimal(s);
                    return "decimal".equals(type) ? n : "int".equals(type) ? (Object) n.intValueExact() : (Object) n.longValueExact();
                } catch (NumberFormatException | ArithmeticException ex) {
                    break;
                }
        }
        throw new IllegalArgumentException(where + ": not a " + type + ": " + s);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }
}
