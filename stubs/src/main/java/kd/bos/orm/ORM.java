// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Reads the data set's rows into objects whose properties are its fields, in order. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String name : names) {
            type.addProperty(name);
        }
        DynamicObjectCollection objects = new DynamicObjectCollection(type);
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], row.get(i));
            }
            objects.add(o);
        }
        return objects;
    }
}
