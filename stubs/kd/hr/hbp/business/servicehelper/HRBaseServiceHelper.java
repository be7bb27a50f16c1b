/*
 * Stand-in for the HR framework's HRBaseServiceHelper: the data service of one entity, over the
 * stand-in platform's helpers and store.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return QueryServiceHelper.queryOne(entityName, "id," + selectFields, new QFilter("id", "=", pk).toArray());
    }

    public void update(DynamicObject[] dataEntities) {
        SaveServiceHelper.update(dataEntities);
    }

    public void deleteByFilter(QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(filter.toArray());
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] found = loadDynamicObjectArray(filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, filter.toArray());
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] found = query(selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public Object saveOne(DynamicObject dataEntity) {
        return SaveServiceHelper.save(new DynamicObject[]{dataEntity})[0];
    }
}
