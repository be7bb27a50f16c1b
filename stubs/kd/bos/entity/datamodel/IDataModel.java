/* Stand-in for the platform's data model of a form: its object, its entries and field values. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void setDataChanged(boolean changed);

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    void setEntryCurrentRowIndex(String entryName, int row);

    void deleteEntryData(String entryName);

    int createNewEntryRow(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}
