// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);

    /** Fires propertyChanged when the value changes, except between beginInit and endInit. */
    void setValue(String key, Object value);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();
}
