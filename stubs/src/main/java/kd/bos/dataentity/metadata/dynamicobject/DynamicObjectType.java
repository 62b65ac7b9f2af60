// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A named type: an ordered set of property names. */
public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds the property (or gives the one of that name already there). */
    public IDataEntityProperty addProperty(String propertyName) {
        return byName.computeIfAbsent(propertyName, n -> {
            IDataEntityProperty p = () -> n;
            properties.add(p);
            return p;
        });
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null when the type has none. */
    public IDataEntityProperty findProperty(String propertyName) {
        return byName.get(propertyName);
    }
}
