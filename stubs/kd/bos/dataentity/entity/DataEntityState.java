/* Stand-in for the platform's state of an object: the properties a user changed. */
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    /** The stand-in model keeps no removed entry rows, so there is nothing to reset. */
    public void setRemovedItems(boolean removed) {
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return owner.getBizChanged().stream().map(name -> (IDataEntityProperty) () -> name).collect(Collectors.toList());
    }
}
