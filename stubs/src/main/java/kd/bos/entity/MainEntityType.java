// Stand-in for the host platform (no registry serves it): the type of a form's data, its entry entities as properties.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(List<IDataEntityProperty> properties) {
        super(properties);
    }
}
