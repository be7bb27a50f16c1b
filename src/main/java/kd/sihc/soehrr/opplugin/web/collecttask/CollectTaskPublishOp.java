package kd.sihc.soehrr.opplugin.web.collecttask;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * @description 采集任务发布：每个填报单位生成一个数据填报任务，采集任务改为进行中
 * <p>
 * 填报对象（taskfillobjs）行的 repentryid 记录该行模板发布所用的版本分录：最新已审核版本，没有则为当前编辑版本。
 * 填报任务的 trepcontent_tag 为压缩的工作簿，每个模板一个工作表（键与名称为模板编码，index 按填报对象行序），
 * 内容为该版本分录的 json_tag 中的工作表；各工作表的区域、校验等配置即该版本分录（repentryid）下的配置行。
 * 开始时间未到的任务（定时发布）生成的填报任务为“未生效”（E），否则为“待上报”（A）。
 */
public class CollectTaskPublishOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject collectTask : e.getDataEntities()) {
            publish(collectTask);
        }
    }

    private void publish(DynamicObject collectTask) {
        Map<Long, DynamicObject> units = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> unitFillObjs = new LinkedHashMap<>();
        for (DynamicObject fillObj : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            DynamicObject rptTpl = fillObj.getDynamicObject("rpttpl");
            DynamicObject version = RptTplService.getInstance().getNewVersionEntry(rptTpl);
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
        List<DynamicObject> fillTasks = new ArrayList<>();
        units.forEach((unitId, unit) -> {
            DynamicObject fillTask = BusinessDataServiceHelper.newDynamicObject("soehrr_filltask");
            fillTask.set("name", collectTask.getString("name"));
            fillTask.set("solution", collectTask.getLong("id"));
            fillTask.set("hatchsolution", 0L);
            fillTask.set("exeunit", unit);
            for (String field : new String[]{"org", "disunit", "reporttype", "isfastautofill", "starttime", "endtime"}) {
                fillTask.set(field, collectTask.get(field));
            }
            fillTask.set("taskstatus", startTime != null && startTime.after(now) ? "E" : "A");
            fillTask.set("billstatus", "A");
            fillTask.set("createtime", now);
            fillTask.set("trepcontent_tag", buildWorkbook(unitFillObjs.get(unitId)));
            fillTasks.add(fillTask);
        });
        SaveServiceHelper.save(fillTasks.toArray(new DynamicObject[0]));
        linkHatchFillTask(collectTask.getLong("id"));
    }

    /**
     * 由填报任务下发的采集任务：上级填报任务（表单缓存于 collectTask 区域）关联本采集任务
     */
    private void linkHatchFillTask(long collectTaskId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
        String fillTaskId = cache.get("collectTask" + collectTaskId);
        cache.remove("collectTask" + collectTaskId);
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
        JSONObject workbook = new JSONObject(true);
        JSONObject sheets = new JSONObject(true);
        for (DynamicObject fillObj : fillObjs) {
            DynamicObject rptTpl = fillObj.getDynamicObject("rpttpl");
            String number = rptTpl.getString("number");
            DynamicObject version = rptTpl.getDynamicObjectCollection("entryentity").stream()
                    .filter(entry -> entry.getLong("id") == fillObj.getLong("repentryid")).findFirst().orElse(null);
            if (sheets.containsKey(number) || version == null) {
                continue;
            }
            JSONObject tplBook = JSON.parseObject(GzipTools.uncompressJson(version.getString("json_tag")), Feature.OrderedField);
            JSONObject tplSheets = tplBook.getJSONObject("sheets");
            JSONObject sheet = tplSheets.containsKey(number) ? tplSheets.getJSONObject(number) : (JSONObject) tplSheets.values().iterator().next();
            sheet.put("name", number);
            sheet.put("index", sheets.size());
            sheets.put(number, sheet);
            tplBook.forEach((key, value) -> workbook.putIfAbsent(key, value));
        }
        workbook.put("sheets", sheets);
        workbook.put("sheetCount", sheets.size());
        workbook.put("activeSheetIndex", 0);
        return GzipTools.compressJson(workbook.toJSONString());
    }
}
