/*
 * Manages report areas of the AreaSettingEnum types, stored as AreaSettingDto objects in a sheet's
 * cache invoker, and keeps the spreadsheet's background colours in step with them. Adding,
 * converting and removing areas follow the same order. First the DTOs change through the
 * CacheObjInvoker, then the sheet state is written back to the view with setSheetCache, then a
 * batch of SetCellStyleCommand built by styleCommand is sent. loadByRptEntryIds and
 * queryRptTplConfByEntryIds instead read the stored rows of the same entity by report version
 * entry id.
 */
package kd.sihc.soehrr.business.domain.rpttplarea;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.command.SetCellStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;

/**
 * @description 报表区域服务（soehrr_rpttplarea）
 */
public class RptTplAreaService extends HRBaseServiceHelper implements QueryInitCache {

    /**
     * Eager singleton bound to the area entity; callers reach it through ins() because the
     * constructor is private.
     */
    private static final RptTplAreaService INSTANCE = new RptTplAreaService();

    private RptTplAreaService() {
        super(AreaSettingDto.ENTITY_ID);
    }

    public static RptTplAreaService ins() {
        return INSTANCE;
    }

    @Override
    public String getEntityName() {
        return AreaSettingDto.ENTITY_ID;
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        // Turns each stored row of the given entries into an AreaSettingDto for the cache loaders.
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, AreaSettingDto::new);
    }

    /**
     * 版本分录下指定类型的区域
     */
    public DynamicObject[] loadByRptEntryIds(List<Long> entryIds, List<AreaSettingEnum> areaSettings) {
        QFilter filter = new QFilter("repentryid", "in", entryIds);
        // Both conditions must hold: the row belongs to one of the entries, and its stored
        // areasetting value is one of the requested types.
        filter.and("areasetting", "in", areaSettings.stream().map(AreaSettingEnum::getValue).collect(Collectors.toList()));
        return loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 在当前工作表设置区域，并在表样中标识
     */
    public AreaSettingDto addArea(SpreadModelParam spreadParam, AreaSettingEnum areaSetting, SpreadSelector selector) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        DataTableManager table = sheetManager.getActiveDataTableManager();
        // The new area takes the selected range's point and the active table's report and entry
        // ids, so it belongs to that sheet.
        AreaSettingDto area = new AreaSettingDto(areaSetting, selector.getAreaPoint());
        area.setReportId(table.getReportId());
        area.setRepEntryId(table.getRepEntryId());
        table.getInvoker().add(area);
        // Writes the changed sheet state back to the view before the style batch runs, so the
        // stored areas and the coloured cells describe the same state.
        sheetManager.setSheetCache(spreadParam.getView());
        // Colours the range with the background colour of the new area's type.
        SpreadBatchInvoker.getInstance(spreadParam, List.of(styleCommand(area, true))).call();
        return area;
    }

    /**
     * 按汇总方式转换填报区：罗列时填报区转为动态填报区，汇总时动态填报区转回填报区
     */
    public void updateFillToDynamicArea(SpreadModelParam spreadParam, String collectType) {
        // Only an exact match with the LIST value selects listing, and any other value, null
        // included, converts the other way. For LIST, FILL areas become DYNAMIC_SUMMARY; otherwise
        // DYNAMIC_SUMMARY areas become FILL.
        boolean list = CollectTypeEnum.LIST.getValue().equals(collectType);
        AreaSettingEnum from = list ? AreaSettingEnum.FILL : AreaSettingEnum.DYNAMIC_SUMMARY;
        AreaSettingEnum to = list ? AreaSettingEnum.DYNAMIC_SUMMARY : AreaSettingEnum.FILL;
        CacheObjInvoker invoker = spreadParam.getSheetManager().getInvoker();
        List<SpreadCommand> commands = new ArrayList<>();
        // Only enabled areas are checked; areas of other types get no command.
        for (AreaSettingDto area : invoker.<AreaSettingDto>getAllEnableByEntityId(AreaSettingDto.ENTITY_ID)) {
            if (area.getAreaSetting() == from) {
                area.setAreaSetting(to);
                // Each changed DTO is written back through update so the cache keeps the new type.
                invoker.update(area);
                commands.add(styleCommand(area, true));
            }
        }
        spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        // Recolours only the converted areas with their new type's colour; with no matches the
        // batch is empty.
        SpreadBatchInvoker.getInstance(spreadParam, commands).call();
    }

    /**
     * 清除罗列汇总区，并按新的汇总方式转换填报区
     */
    public void clearTotalSummaryArea(SpreadModelParam spreadParam, String collectType) {
        clearAreaByType(spreadParam, AreaSettingEnum.TOTAL_SUMMARY);
        // Rebuilds the sheet manager from the view after removeAreas saved it, so the conversion
        // starts from the state without the removed summary areas.
        spreadParam.setSheetManager(SheetManager.getSheetFromView(spreadParam.getView()));
        updateFillToDynamicArea(spreadParam, collectType);
    }

    public void clearAreaByType(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        // Compares enum constants exactly; the removed list is dropped here.
        removeAreas(spreadParam, area -> area.getAreaSetting() == areaSetting);
    }

    /**
     * 移除当前工作表中符合条件的区域并清除其标识，返回移除的区域
     */
    public List<AreaSettingDto> removeAreas(SpreadModelParam spreadParam, Predicate<AreaSettingDto> condition) {
        CacheObjInvoker invoker = spreadParam.getSheetManager().getInvoker();
        // Matches are collected first, so the invoker is not changed while its areas are streamed.
        List<AreaSettingDto> removed = invoker.<AreaSettingDto>getAllEnableByEntityId(AreaSettingDto.ENTITY_ID).stream()
                .filter(condition).collect(Collectors.toList());
        removed.forEach(invoker::remove);
        spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        // A false mark sends a null background colour over each removed range, clearing its
        // colour.
        SpreadBatchInvoker.getInstance(spreadParam, removed.stream().map(area -> styleCommand(area, false))
                .collect(Collectors.toList())).call();
        return removed;
    }

    /**
     * 区域标识：按区域类型设置底色，或清除底色
     */
    public static SpreadCommand styleCommand(AreaSettingDto area, boolean mark) {
        // The style map holds only backColor, taken from the area type when mark is true and null
        // when false; the range is the area point.
        return new SetCellStyleCommand(MapInitHelper.ofMap("style",
                MapInitHelper.ofMap("backColor", mark ? area.getAreaSetting().getBackColor() : null), "range", area.getAreaPoint()));
    }
}
