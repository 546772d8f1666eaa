// Stand-in for the host platform (no registry serves it): an entity type with its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final List<IDataEntityProperty> properties;

    public DynamicObjectType(List<IDataEntityProperty> properties) {
        this.properties = properties;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    /** Null when the type has no property of that name. */
    public IDataEntityProperty findProperty(String name) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
