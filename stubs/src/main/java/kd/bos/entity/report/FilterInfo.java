// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The filter fields of a report query: one item per field of the filter form. */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public BigDecimal getBigDecimal(String propName) {
        Object v = getValue(propName);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public long getLong(String propName) {
        Object v = getValue(propName);
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0L : Long.parseLong(v.toString());
    }
}
