// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a stored entity: id, header fields and entries (findProperty is inherited). */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
