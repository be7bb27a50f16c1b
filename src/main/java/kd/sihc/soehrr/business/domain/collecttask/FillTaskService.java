/*
 * Builds the spreadsheet caches for the fill-task form and the summary-report form, and writes
 * status changes to "soehrr_filltask" records through the base helper. Both cache builders make
 * one sheet per fill object with newDataTable, which loads that template version's configuration
 * into the sheet's invoker. They then select the sheet named by the form's sheetcombo and store
 * the SheetManager in the view's page cache. The other methods load tasks by id or filter, record
 * repulsions, clear hatch links, and change single fields through updateField, which reloads the
 * record and does nothing for an id it cannot find.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * @description 数据填报任务服务
 */
public class FillTaskService extends HRBaseServiceHelper {

    /**
     * Shared instance returned by ins(); the constructor is public, so other instances bound to
     * the same entity can still be created.
     */
    private static final FillTaskService INSTANCE = new FillTaskService();

    public FillTaskService() {
        super("soehrr_filltask");
    }

    public static FillTaskService ins() {
        return INSTANCE;
    }

    public void updateFillTask(DynamicObject[] fillTasks) {
        update(fillTasks);
    }

    /**
     * Excel导入是否已完成（后台导入超出行数的数据时为否）
     */
    public Boolean isImportSuccess(long fillTaskId) {
        // Only an explicit false counts as unfinished, so a null flag reads as completed.
        return !Boolean.FALSE.equals(queryOne("isimportsuccess", fillTaskId).get("isimportsuccess"));
    }

    /**
     * 填报任务的工作表缓存：每个模板一个工作表（模板、发布版本），载入该版本的区域、校验等配置（填报区取填报任务已记的位置）
     * 及手工填写记录，写入页面缓存，并开启手工填写记录
     */
    public void initCacheData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        DynamicObject fillTask = view.getModel().getDataEntity();
        long fillTaskId = fillTask.getLong("id");
        // Recorded fill-area positions keyed by template number; newDataTable uses each list in
        // order for that template's unlocked areas.
        Map<String, List<String>> fillAreas = new ReportService().queryFillAreas(fillTaskId);
        SheetManager sheetManager = new SheetManager();
        // A template with no recorded positions gets an empty list, so its areas keep the
        // positions from the template configuration.
        for (DynamicObject fillObj : CollectTaskService.ins().getFillObjs(fillTask.getLong("solution"), fillTask.getLong("exeunit.id"))) {
            DataTableManager table = newDataTable(fillObj, fillAreas.getOrDefault(fillObj.getString("rpttpl.number"), new ArrayList<>()));
            // Manual-entry records are looked up by sheet name, which is the template number, and
            // are loaded after the configuration that newDataTable already put into the invoker.
            for (DynamicObject record : new FillByUserInputService().query(fillTaskId, table.getSheetName())) {
                table.getInvoker().load(new UserInputRecordDto(record));
            }
            sheetManager.addDataTableManager(table);
        }
        // Selection runs after every sheet is added, and the cache is written after selection, so
        // the stored manager carries the active sheet.
        sheetManager.selectSheet(fillTask.getString("sheetcombo"));
        sheetManager.setSheetCache(view);
        view.getPageCache().put("FillTaskUpdCellListener", "true");
    }

    /**
     * 填报对象行的工作表：模板、发布版本，载入该版本的区域、校验等配置，填报区依次取给定的位置
     */
    private static DataTableManager newDataTable(DynamicObject fillObj, List<String> fillAreaPoints) {
        DynamicObject rptTpl = fillObj.getDynamicObject("rpttpl");
        // Sheet name is the template number; the template id and the version entry id (repentryid)
        // go with it.
        DataTableManager table = new DataTableManager(rptTpl.getString("number"), rptTpl.getLong("id"), fillObj.getLong("repentryid"));
        // Any rpttype other than the detail type, null included, is treated as statistics.
        RptTypeEnum rptType = RptTypeEnum.DETAIL.getType().equals(rptTpl.getString("rpttype")) ? RptTypeEnum.DETAIL : RptTypeEnum.STATISTICS;
        Iterator<String> areaPoints = fillAreaPoints.iterator();
        // Configurations come back in query order, and positions go to unlocked areas in that same
        // order: with positions [a, b] and unlocked areas X, Y, Z, X takes a, Y takes b and Z
        // keeps its configured position.
        for (ReportCacheDto conf : RptTplService.getInstance().queryConfByEntryIds(Collections.singletonList(table.getRepEntryId()))) {
            if (conf instanceof AreaSettingDto) {
                AreaSettingDto area = (AreaSettingDto) conf;
                area.setRptTplType(rptType);
                area.setRptTplNumber(table.getSheetName());
                // Locked areas neither take nor use up a position; positions left over after the
                // last unlocked area are ignored.
                if (!area.getAreaSetting().getIsLock() && areaPoints.hasNext()) {
                    area.setAreaPoint(areaPoints.next());
                }
            }
            // Every configuration is loaded, area settings or not, after any area changes above.
            table.getInvoker().load(conf);
        }
        return table;
    }

    /**
     * 汇总报表的工作表缓存：所选填报任务的各报表模板一个工作表（模板、发布版本及其配置），写入页面缓存
     */
    public void initCacheData4SumReport(SpreadModelParam spreadParam, List<Long> fillTaskIds) {
        IFormView view = spreadParam.getView();
        DynamicObject sumReport = view.getModel().getDataEntity();
        SheetManager sheetManager = new SheetManager();
        // Fill objects of the chosen tasks under the report's collect task; the empty position
        // list leaves every area at its configured location.
        for (DynamicObject fillObj : CollectTaskService.ins().getFillObjsOfFillTasks(sumReport.getLong("collecttask.id"), fillTaskIds)) {
            sheetManager.addDataTableManager(newDataTable(fillObj, new ArrayList<>()));
        }
        sheetManager.selectSheet(sumReport.getString("sheetcombo"));
        sheetManager.setSheetCache(view);
    }

    /**
     * 打回：任务已打回（C），单据待重新上报（F），打回原因记入打回记录（soehrr_repulserecord）
     */
    public void repulse(DynamicObject[] fillTasks, String reason) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject fillTask : fillTasks) {
            // Task and bill status are set on the passed objects and are written together with the
            // base update below.
            fillTask.set("taskstatus", "C");
            fillTask.set("billstatus", "F");
            // One record per task; all records share the same reason and the same current time.
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("soehrr_repulserecord");
            record.set("filltask", fillTask.getLong("id"));
            record.set("reason", reason);
            record.set("repulsetime", new Date());
            records.add(record);
        }
        // Tasks are written first, then all repulse records in a single save call.
        update(fillTasks);
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 采集任务删除后，解除孵化出这些采集任务的填报任务的下发关联（hatchsolution 置 0）
     */
    public void deleteHatchsolution(List<Object> collectTaskIds) {
        // Only the hatchsolution property is loaded, and the update below writes back these
        // partial objects with the value reset to 0.
        DynamicObject[] fillTasks = query("hatchsolution", new QFilter("hatchsolution", "in", collectTaskIds).toArray());
        for (DynamicObject fillTask : fillTasks) {
            fillTask.set("hatchsolution", 0L);
        }
        update(fillTasks);
    }

    /**
     * 按主键查询填报任务（含明细文件分录）
     */
    public DynamicObject[] getFillTasks(List<Long> fillTaskIds) {
        // Loads full objects; the overload with selectProperties queries only the named fields.
        return loadDynamicObjectArray(new QFilter("id", "in", fillTaskIds).toArray());
    }

    public DynamicObject[] getFillTasks(List<Long> fillTaskIds, String selectProperties) {
        return query(selectProperties, new QFilter("id", "in", fillTaskIds).toArray());
    }

    public DynamicObject[] query(QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    /**
     * 标记填报任务快速填数后明细数据是否有修改
     */
    public void updateIsModifyAfterFill(long fillTaskId, boolean isModify) {
        updateField(fillTaskId, "ismodifyafterfill", isModify);
    }

    /**
     * 快速填数状态：明细数据已取数，待快速填数
     */
    public void setFastFillStatusPullFinish(Long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", "C");
    }

    /**
     * 快速填数状态：无明细数据，维护完成
     */
    public void setFastFillStatusFillComplete(Long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", "D");
    }

    /**
     * 快速填数状态：明细数据生成中
     */
    public void setFastFillStatusGenerating(Long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", "B");
    }

    private void updateField(long fillTaskId, String field, Object value) {
        // Loads the whole record and rewrites it with one changed field. A missing id changes
        // nothing and raises no error. A null Long from the status setters fails when it is
        // unboxed to long.
        DynamicObject fillTask = loadSingle(fillTaskId);
        if (fillTask != null) {
            fillTask.set(field, value);
            update(new DynamicObject[]{fillTask});
        }
    }
}
