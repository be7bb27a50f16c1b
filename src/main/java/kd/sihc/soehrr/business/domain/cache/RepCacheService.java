/*
 * Reads and edits the configuration cache held for a report spreadsheet through a CacheObjInvoker,
 * which holds configuration DTOs grouped by entity id. replaceConf edits the active sheet's
 * invoker and then saves the sheet cache into the view. The other methods only read area settings,
 * to find the area a filling unit writes into or all areas of one type.
 */
package kd.sihc.soehrr.business.domain.cache;

import java.util.List;
import java.util.stream.Collectors;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * @description 报表配置缓存服务
 */
public class RepCacheService {

    private static final RepCacheService INSTANCE = new RepCacheService();

    public static RepCacheService ins() {
        return INSTANCE;
    }

    /**
     * 是否已有任何报表配置（区域、规则等）
     */
    public boolean hasAnyRptConf(CacheObjInvoker invoker) {
        // A null invoker counts as having no configuration.
        return invoker != null && !invoker.getAllEnable().isEmpty();
    }

    /**
     * 以新的配置替换当前工作表中同一实体的配置，并写回页面缓存
     */
    public void replaceConf(SpreadModelParam spreadParam, ReportCacheDto conf) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        DataTableManager table = sheetManager.getActiveDataTableManager();
        // Every enabled DTO with the new configuration's entity id is removed from the active
        // sheet first. The sheet then keeps at most this one configuration for that entity.
        table.getInvoker().getAllEnableByEntityId(conf.getEntityId()).forEach(table.getInvoker()::remove);
        // The DTO is given id 0 and bound to the active table's report and version entry, so
        // whatever it carried from elsewhere is replaced before it is added.
        conf.setId(0L);
        conf.setReportId(table.getReportId());
        conf.setRepEntryId(table.getRepEntryId());
        table.getInvoker().add(conf);
        // Without this call the page cache would still hold the sheet as it was before the
        // replacement.
        sheetManager.setSheetCache(spreadParam.getView());
    }

    /**
     * 填报单位填写的区域（填报区或动态填报区），没有时为null
     */
    public AreaSettingDto getFillOrTotalArea(CacheObjInvoker invoker) {
        if (invoker == null) {
            return null;
        }
        List<AreaSettingDto> areas = invoker.getAllEnableByEntityId(AreaSettingDto.ENTITY_ID);
        // Returns the first area, in the invoker's order, whose area setting is not locked; locked
        // areas are skipped.
        return areas.stream().filter(area -> !area.getAreaSetting().getIsLock()).findFirst().orElse(null);
    }

    /**
     * 指定类型的区域
     */
    public List<AreaSettingDto> getExistAreaByType(CacheObjInvoker invoker, AreaSettingEnum areaSetting) {
        // Unlike the methods above, this needs a non-null invoker.
        List<AreaSettingDto> areas = invoker.getAllEnableByEntityId(AreaSettingDto.ENTITY_ID);
        // Areas are matched by enum identity, so only that exact AreaSettingEnum constant
        // qualifies.
        return areas.stream().filter(area -> area.getAreaSetting() == areaSetting).collect(Collectors.toList());
    }
}
