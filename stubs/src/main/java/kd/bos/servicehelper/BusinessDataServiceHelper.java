// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Loads stored objects: references as loaded objects, entries as collections. */
public class BusinessDataServiceHelper {
    /** id -> object of every stored object that passes the filters. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /** As above, the objects holding id and the listed properties only. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Object[] row : MemoryStore.select(entityName, "id", filters, null, -1, new ArrayList<>(), new ArrayList<>())) {
            DynamicObject o = objects.containsKey(row[0]) ? null : MemoryStore.loadObject(entityName, row[0], selectProperties);
            if (o != null) {
                objects.put(row[0], o);
            }
        }
        return objects;
    }

    /** The object of that id, or null (also for 0 or an unknown id). */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryStore.loadObject(entityName, pk, null);
    }
}
