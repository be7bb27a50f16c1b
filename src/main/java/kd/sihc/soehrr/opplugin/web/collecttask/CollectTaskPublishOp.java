/*
 * Publishes collect tasks. For each task, publish picks the template version of every fill-object
 * row and groups the rows by fill unit. It then marks the task B, saves it, and creates one fill
 * task per unit plus one substitute task for each unit the classification's plans let that unit
 * fill for. All fill tasks of a unit share one compressed workbook that buildWorkbook assembles
 * from that unit's rows. Finally, linkHatchFillTask reads and removes a cache entry to tie an
 * upstream fill task to this collect task.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * @description 采集任务发布：每个填报单位生成一个数据填报任务，采集任务改为进行中
 * <p>
 * 填报单位方案（报表分类为本任务的分类）中代填的执行单位，另为其每个被代填单位生成一个代填任务（isinsteadtask、insteadunit）。
 * <p>
 * 填报对象（taskfillobjs）行的 repentryid 记录该行模板发布所用的版本分录：最新已审核版本，没有则为当前编辑版本。
 * 填报任务的 trepcontent_tag 为压缩的工作簿，每个模板一个工作表（键与名称为模板编码，index 按填报对象行序），
 * 内容为该版本分录的 json_tag 中的工作表；各工作表的区域、校验等配置即该版本分录（repentryid）下的配置行。
 * 开始时间未到的任务（定时发布）生成的填报任务为“未生效”（E），否则为“待上报”（A）。
 */
public class CollectTaskPublishOp extends AbstractOperationServicePlugIn {

    /**
     * Shared helper for the fill-unit plan entity; it is queried only in getInsteadUnits.
     */
    private static final HRBaseServiceHelper FILL_UNIT_PLAN_HELPER = new HRBaseServiceHelper("soehrr_fillunitplan");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject collectTask : e.getDataEntities()) {
            publish(collectTask);
        }
    }

    private void publish(DynamicObject collectTask) {
        // The linked maps keep units in the order they first appear across the rows, so fill tasks
        // are created in that order. A unit listed under several rows maps to one entity and to
        // all those rows; for example, unit 110 under rows for T1 and T2 gives one task whose
        // workbook has two sheets.
        Map<Long, DynamicObject> units = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> unitFillObjs = new LinkedHashMap<>();
        for (DynamicObject fillObj : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            DynamicObject rptTpl = fillObj.getDynamicObject("rpttpl");
            DynamicObject version = RptTplService.getInstance().getNewVersionEntry(rptTpl);
            // The id of the chosen entry is written back on the row so that buildWorkbook later
            // finds the same version entry.
            fillObj.set("repentryid", (version != null ? version : RptTplService.getInstance().getCurrentEntry(rptTpl)).getLong("id"));
            for (DynamicObject unit : fillObj.getDynamicObjectCollection("fillunits")) {
                units.putIfAbsent(unit.getLong("fbasedataid_id"), unit.getDynamicObject("fbasedataid"));
                unitFillObjs.computeIfAbsent(unit.getLong("fbasedataid_id"), id -> new ArrayList<>()).add(fillObj);
            }
        }
        collectTask.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{collectTask});
        Date now = new Date();
        Date startTime = collectTask.getDate("starttime");
        // Only a start time strictly after now gives E. A missing start time, or one at or before
        // now, gives A.
        String taskStatus = startTime != null && startTime.after(now) ? "E" : "A";
        Map<Long, Map<Long, DynamicObject>> insteadUnits = getInsteadUnits(collectTask.getLong("reportclassify.id"));
        List<DynamicObject> fillTasks = new ArrayList<>();
        units.forEach((unitId, unit) -> {
            // The workbook is built once per unit and reused for that unit's substitute tasks, so
            // they carry identical content.
            String workbook = buildWorkbook(unitFillObjs.get(unitId));
            fillTasks.add(newFillTask(collectTask, unit, null, taskStatus, workbook, now));
            // A unit with no substitute entry adds only its own task.
            insteadUnits.getOrDefault(unitId, Collections.emptyMap()).values()
                    .forEach(insteadUnit -> fillTasks.add(newFillTask(collectTask, unit, insteadUnit, taskStatus, workbook, now)));
        });
        SaveServiceHelper.save(fillTasks.toArray(new DynamicObject[0]));
        // This runs after the fill tasks are saved, so the upstream link is written last.
        linkHatchFillTask(collectTask.getLong("id"));
    }

    /**
     * 执行单位的填报任务；代填任务（被代填单位 insteadunit）与执行单位的任务同一工作簿
     */
    private DynamicObject newFillTask(DynamicObject collectTask, DynamicObject unit, DynamicObject insteadUnit, String taskStatus, String workbook, Date now) {
        DynamicObject fillTask = BusinessDataServiceHelper.newDynamicObject("soehrr_filltask");
        fillTask.set("name", collectTask.getString("name"));
        fillTask.set("solution", collectTask.getLong("id"));
        // 0 means no hatched collect task; linkHatchFillTask sets this field only on an upstream
        // fill task, never on the tasks created here.
        fillTask.set("hatchsolution", 0L);
        fillTask.set("exeunit", unit);
        fillTask.set("isinsteadtask", insteadUnit != null);
        fillTask.set("insteadunit", insteadUnit);
        // These six fields are copied from the collect task as they stand at publish time.
        for (String field : new String[]{"org", "disunit", "reporttype", "isfastautofill", "starttime", "endtime"}) {
            fillTask.set(field, collectTask.get(field));
        }
        fillTask.set("taskstatus", taskStatus);
        // A new fill task starts with billstatus A; the submit operation later moves it to B.
        fillTask.set("billstatus", "A");
        fillTask.set("createtime", now);
        fillTask.set("trepcontent_tag", workbook);
        return fillTask;
    }

    /**
     * 报表分类的填报单位方案中代填的执行单位（isinsteadtask）：执行单位 -> 其被代填单位
     */
    private Map<Long, Map<Long, DynamicObject>> getInsteadUnits(long reportClassifyId) {
        Map<Long, Map<Long, DynamicObject>> insteadUnits = new HashMap<>();
        // A plan matches when its multi-valued reportclassify contains the task's classification
        // id.
        for (DynamicObject plan : FILL_UNIT_PLAN_HELPER.query("entryentity", new QFilter("reportclassify.fbasedataid.id", "=", reportClassifyId).toArray())) {
            // Only rows flagged isinsteadtask count. Substitute units are keyed by executing-unit
            // id, and putIfAbsent keeps the first entity seen. For example, exeunit 110 with
            // insteadunit 121 in two plans yields one substitute task.
            plan.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getBoolean("isinsteadtask"))
                    .forEach(row -> row.getDynamicObjectCollection("insteadunit").forEach(insteadUnit -> insteadUnits
                            .computeIfAbsent(row.getLong("exeunit.id"), id -> new LinkedHashMap<>())
                            .putIfAbsent(insteadUnit.getLong("fbasedataid_id"), insteadUnit.getDynamicObject("fbasedataid"))));
        }
        return insteadUnits;
    }

    /**
     * 由填报任务下发的采集任务：上级填报任务（表单缓存于 collectTask 区域）关联本采集任务
     */
    private void linkHatchFillTask(long collectTaskId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
        // The key is the text collectTask followed by the collect-task id, in the collectTask
        // cache region.
        String fillTaskId = cache.get("collectTask" + collectTaskId);
        // The entry is removed right after it is read, so it is used by at most one publish.
        cache.remove("collectTask" + collectTaskId);
        // A missing or empty entry means the task was not issued from a fill task, and nothing is
        // updated.
        DynamicObject fillTask = HRStringUtils.isEmpty(fillTaskId) ? null : FillTaskService.ins().loadSingle(Long.valueOf(fillTaskId));
        if (fillTask != null) {
            fillTask.set("hatchsolution", collectTaskId);
            FillTaskService.ins().updateFillTask(new DynamicObject[]{fillTask});
        }
    }

    /**
     * 填报单位的工作簿：其填报对象的模板按行序各占一个工作表
     */
    private String buildWorkbook(List<DynamicObject> fillObjs) {
        // Passing true keeps insertion order, so sheets and top-level keys stay in the order they
        // are added.
        JSONObject workbook = new JSONObject(true);
        JSONObject sheets = new JSONObject(true);
        for (DynamicObject fillObj : fillObjs) {
            DynamicObject rptTpl = fillObj.getDynamicObject("rpttpl");
            String number = rptTpl.getString("number");
            DynamicObject version = rptTpl.getDynamicObjectCollection("entryentity").stream()
                    .filter(entry -> entry.getLong("id") == fillObj.getLong("repentryid")).findFirst().orElse(null);
            // A template number already added, or a row whose stored version entry is not found,
            // is skipped; two rows with the same template therefore give one sheet.
            if (sheets.containsKey(number) || version == null) {
                continue;
            }
            // json_tag holds a compressed workbook JSON, and OrderedField keeps its key order
            // after parsing.
            JSONObject tplBook = JSON.parseObject(GzipTools.uncompressJson(version.getString("json_tag")), Feature.OrderedField);
            JSONObject tplSheets = tplBook.getJSONObject("sheets");
            // Uses the sheet named by the template number if present, else the first sheet of that
            // template's book.
            JSONObject sheet = tplSheets.containsKey(number) ? tplSheets.getJSONObject(number) : (JSONObject) tplSheets.values().iterator().next();
            sheet.put("name", number);
            // The index equals the number of sheets already kept, so the first kept template gets
            // 0 and the second gets 1, whatever rows were skipped.
            sheet.put("index", sheets.size());
            sheets.put(number, sheet);
            // Other top-level keys come from the first template that has them; later templates
            // never overwrite them. The sheets key is replaced below.
            tplBook.forEach((key, value) -> workbook.putIfAbsent(key, value));
        }
        workbook.put("sheets", sheets);
        // These values are set after the loop, so they replace any sheetCount or activeSheetIndex
        // copied from a template.
        workbook.put("sheetCount", sheets.size());
        workbook.put("activeSheetIndex", 0);
        return GzipTools.compressJson(workbook.toJSONString());
    }
}
