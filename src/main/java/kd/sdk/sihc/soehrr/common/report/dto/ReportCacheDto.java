/*
 * Base of every cached template setting: it carries the record id, entity id, template id, version
 * entry id and a pending operation, and gives subclasses the paths to and from records. readHead
 * copies the head fields out of a loaded record; newDynamicObject creates a blank record of
 * entityId with those fields set, which each subclass's convertDynamicObject then fills.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;

/**
 * @description 报表模板版本的配置缓存：所属实体、模板、版本分录及待保存操作
 */
public abstract class ReportCacheDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 means not yet assigned; CacheObjInvoker.add generates one.
     */
    private long id;
    private String entityId;
    private long reportId;
    private long repEntryId;
    /**
     * Null for a loaded, unchanged setting; CacheObjInvoker sets ADD, UPDATE or DELETE.
     */
    private OperateEnum operate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setRepEntryId(long repEntryId) {
        this.repEntryId = repEntryId;
    }

    public OperateEnum getOperate() {
        return operate;
    }

    public void setOperate(OperateEnum operate) {
        this.operate = operate;
    }

    /**
     * 转为实体数据
     */
    public abstract DynamicObject convertDynamicObject();

    /**
     * 本实体的数据，带主键、所属模板及版本分录
     */
    protected DynamicObject newDynamicObject() {
        // entityId must be set before this call, as the blank record is created for that entity.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityId);
        obj.set("id", id);
        obj.set("reportconfid", ref("soehrr_rpttpl", reportId));
        obj.set("repentryid", repEntryId);
        return obj;
    }

    /**
     * 从实体数据读取主键、所属模板及版本分录
     */
    protected void readHead(DynamicObject obj) {
        setEntityId(obj.getDataEntityType().getName());
        setId(obj.getLong("id"));
        setReportId(obj.getLong("reportconfid"));
        setRepEntryId(obj.getLong("repentryid"));
    }

    /**
     * 基础资料引用：已保存的数据，否则仅带主键
     */
    protected static DynamicObject ref(String entity, long id) {
        // Key 0 stands for no reference and gives null; otherwise the saved record is loaded, and
        // if that yields null a blank record carrying only the id is returned instead.
        if (id == 0L) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
            obj.set("id", id);
        }
        return obj;
    }
}
