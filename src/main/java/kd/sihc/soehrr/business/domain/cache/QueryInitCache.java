/*
 * Looks up report-template configuration rows in the entity named by getEntityName, filtered by
 * template version entry, and maps them to cache DTOs. Implementations supply the entity name and
 * the DTO conversion, and queryByEntryIds is a shared static helper they can call with their own
 * mapping function.
 */
package kd.sihc.soehrr.business.domain.cache;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * @description 按报表模板版本分录查询配置并转为缓存数据
 */
public interface QueryInitCache {

    String getEntityName();

    List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds);

    /**
     * 报表模板某版本分录的配置
     */
    default List<DynamicObject> queryByRepConfId(long rptId, long rptEntryId) {
        // Only the id field is loaded. Both reportconfid and repentryid must match. List.of gives
        // an unmodifiable list.
        return List.of(BusinessDataServiceHelper.load(getEntityName(), "id",
                new QFilter("reportconfid", "=", rptId).and("repentryid", "=", rptEntryId).toArray()));
    }

    /**
     * 实体中属于指定版本分录（repentryid）的配置，逐条转为缓存数据
     */
    static List<ReportCacheDto> queryByEntryIds(String entityName, List<Long> entryIds, Function<DynamicObject, ReportCacheDto> toDto) {
        // Rows whose repentryid is in entryIds are loaded with only their id and passed to toDto
        // in load order. toDto must read anything beyond the id from the row by itself.
        return List.of(BusinessDataServiceHelper.load(entityName, "id", new QFilter("repentryid", "in", entryIds).toArray())).stream()
                .map(toDto).collect(Collectors.toList());
    }
}
