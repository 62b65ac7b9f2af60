// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An object of a type: values by property name. A dotted name walks through properties that hold
 * objects ("createorg.id"); an empty link on the way reads as null. Reading a name the type lacks is
 * refused. The primary key is the "id" property.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        if (type.findProperty(name) != null) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.findProperty(name.substring(0, dot)) != null) {
            Object link = values.get(name.substring(0, dot));
            if (link == null) {
                return null;
            }
            if (link instanceof DynamicObject) {
                return ((DynamicObject) link).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("Property " + name + " is not in type " + type.getName());
    }

    /** Sets the value, adding the property to this object's type when it is missing. */
    public void set(String name, Object value) {
        type.addProperty(name);
        values.put(name, value);
    }

    /** Start of an initialisation; set never notifies anyone in this stand-in, so nothing changes. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getPkValue() {
        return type.findProperty("id") == null ? null : values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || v.toString().isBlank() ? 0L
                : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    /** Zero when the value is empty. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v.toString().isBlank() ? BigDecimal.ZERO
                : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v
                : v instanceof Number ? ((Number) v).doubleValue() != 0
                : v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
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
}
