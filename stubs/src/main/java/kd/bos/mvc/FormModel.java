// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.mvc;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data of a form: one value per field, kept in a DynamicObject. Values are converted to the
 * field's kind: basedata holds the object loaded from the store (an unknown id or 0: null),
 * mulbasedata a collection of entries whose fbasedataid is the loaded object.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final Map<String, JSONObject> fields = new LinkedHashMap<>();
    private final DynamicObjectType type;
    private final DynamicObject dataEntity;
    private int initDepth;

    FormModel(FormView view, String name, List<JSONObject> fieldMetas) {
        this.view = view;
        this.type = new DynamicObjectType(name);
        for (JSONObject f : fieldMetas) {
            fields.put(f.getString("key"), f);
            type.addProperty(f.getString("key"));
        }
        this.dataEntity = new DynamicObject(type);
        fields.keySet().forEach(k -> dataEntity.set(k, convert(k, null)));
    }

    /** The field keys, in the order of the form's metadata. */
    public List<String> keys() {
        return new ArrayList<>(fields.keySet());
    }

    /** Sets the metadata defaults ("value") without events. */
    void createNewData() {
        beginInit();
        try {
            fields.forEach((k, f) -> setValue(k, f.get("value")));
        } finally {
            endInit();
        }
    }

    @Override
    public Object getValue(String key) {
        field(key);
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = getValue(key);
        Object now = convert(key, value);
        dataEntity.set(key, now);
        if (initDepth == 0 && !same(old, now)) {
            view.firePropertyChanged(new PropertyChangedArgs(type.findProperty(key),
                    new ChangeData[] {new ChangeData(dataEntity, old, now)}));
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    private JSONObject field(String key) {
        JSONObject f = fields.get(key);
        if (f == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        return f;
    }

    private Object convert(String key, Object v) {
        JSONObject f = field(key);
        String kind = f.getString("kind");
        if ("mulbasedata".equals(kind)) {
            return collection(f.getString("entity"), v);
        }
        String s = v == null ? "" : v.toString().trim();
        if ("boolean".equals(kind)) {
            return v instanceof Boolean ? v : "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "basedata":
                return load(f.getString("entity"), v);
            case "decimal":
                return v instanceof BigDecimal ? v : s.isEmpty() ? null : new BigDecimal(s);
            case "long":
                return v instanceof Number ? (Object) ((Number) v).longValue() : s.isEmpty() ? null : Long.valueOf(s);
            case "date":
                return date(v);
            default:
                return v.toString();
        }
    }

    /** The object of that id loaded from the store; 0, a blank or an unknown id give null. */
    static DynamicObject load(String entity, Object v) {
        return v == null || v instanceof DynamicObject ? (DynamicObject) v : BusinessDataServiceHelper.loadSingleFromCache(v, entity);
    }

    private DynamicObjectCollection collection(String entity, Object v) {
        DynamicObjectType entryType = new DynamicObjectType(entity + "_entry");
        entryType.addProperty("fbasedataid");
        DynamicObjectCollection c = new DynamicObjectCollection(entryType);
        List<Object> ids = new ArrayList<>();
        if (v instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) v).getDynamicObjectType().findProperty("fbasedataid") != null) {
            ((DynamicObjectCollection) v).forEach(e -> ids.add(e.get("fbasedataid")));
        } else if (v instanceof Collection) {
            ids.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                ids.add(Array.get(v, i));
            }
        } else if (v instanceof String) {
            ids.addAll(Arrays.asList(((String) v).split(",")));
        } else if (v != null) {
            ids.add(v);
        }
        for (Object id : ids) {
            DynamicObject o = load(entity, id);
            if (o != null) {
                DynamicObject e = new DynamicObject(entryType);
                e.set("fbasedataid", o);
                c.add(e);
            }
        }
        return c;
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        Date d = MemoryStore.parseDate(s);
        if (d == null && !s.isEmpty()) {
            throw new IllegalArgumentException("not a date: " + s);
        }
        return d;
    }

    private static Object pk(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(e -> pks.add(pk(e.get("fbasedataid"))));
            return pks;
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(pk(a), pk(b));
    }
}
