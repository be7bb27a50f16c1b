/*
 * Runs as a scheduled task. execute reads the fill task id and calls fill, which loads the task,
 * refreshes its data and unpacks the gzip-compressed workbook JSON. For every quick-fill rule,
 * fill writes one computed value into each row-by-column cell of the matching sheet. cellValue
 * turns the rule's range, row and column conditions into filters over the rule's data source and
 * returns a row count or a sum. The workbook is then compressed back, the task is saved and the
 * fill area values are refreshed.
 */
package kd.sihc.soehrr.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.report.ReportService;

/**
 * @description 快速填数（后台任务，参数 filltaskid）：按模板的快速填报规则，以填报任务的明细数据填写各规则行、列交叉的单元格
 * （满足数据范围、行条件及列条件的明细条数，列规则为求和时取其取值字段之和），存入填报任务的工作簿，快速填数状态改为已填数（D），填报区的值随之更新；
 * 反馈数据 success 为是否成功
 */
public class FastAutoFillTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(FastAutoFillTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Any RuntimeException in fill is logged and sets success to false, including one from a
        // missing or non-numeric filltaskid. Progress 100 is reported either way, so callers must
        // read the success flag.
        boolean success = true;
        try {
            fill(((Number) params.get("filltaskid")).longValue());
        } catch (RuntimeException e) {
            LOG.error("FastAutoFillTask error: ", e);
            success = false;
        }
        feedbackProgress(100, ResManager.loadKDString("快速填数完成。", "FastAutoFillTask_0", "sihc-soehrr-business"),
                Collections.singletonMap("success", String.valueOf(success)));
    }

    private void fill(long fillTaskId) {
        DynamicObject fillTask = FillTaskService.ins().loadSingle(fillTaskId);
        ReportApplicationService.dataRetrival(fillTask);
        // OrderedField keeps JSON keys in the order they were read, so the workbook serializes
        // back with sheets and properties in the same order.
        JSONObject workbook = JSON.parseObject(GzipTools.uncompressJson(fillTask.getString("reportcontent_tag")), Feature.OrderedField);
        for (RapidAccessDto rule : RapidAccessService.ins().getRptTplCacheByFillTask(fillTaskId)) {
            // The template number is the key of the rule's sheet in the workbook's sheets object.
            String number = BusinessDataServiceHelper.loadSingle(rule.getReportId(), "soehrr_rpttpl").getString("number");
            JSONObject sheet = workbook.getJSONObject("sheets").getJSONObject(number);
            // When the workbook has no sheet for the template, an empty list replaces the row
            // dims, so the rule writes nothing and the loop moves on.
            for (RowDim rowDim : sheet == null ? new ArrayList<RowDim>() : rule.getRowDims()) {
                for (ColIndex colIndex : rule.getColIndexs()) {
                    // Each cell runs its own query, so a rule with 10 rows and 4 columns costs 40
                    // queries.
                    ExcelUtils.setCellValue(sheet, rowDim.getRow(), colIndex.getCol(), cellValue(fillTaskId, rule, rowDim, colIndex));
                }
            }
        }
        fillTask.set("reportcontent_tag", GzipTools.compressJson(workbook.toJSONString()));
        // The status and flag change only in memory until updateFillTask saves them together with
        // the new workbook.
        fillTask.set("fastfillstatus", "D");
        fillTask.set("ismodifyafterfill", Boolean.FALSE);
        FillTaskService.ins().updateFillTask(new DynamicObject[]{fillTask});
        // Runs only after the save; if any earlier step throws, neither the save nor this refresh
        // happens.
        new ReportService().updateFillAreaValues(fillTaskId);
    }

    public static Object cellValue(long fillTaskId, RapidAccessDto rule, RowDim rowDim, ColIndex colIndex) {
        // Every query is limited to rows of this fill task, and the other conditions only narrow
        // it further.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("filltask", "=", fillTaskId));
        // Empty condition strings are skipped, as is any condition whose built QFilter is null, so
        // a rule without a row condition matches on range and column alone.
        Stream.of(rule.getRangeCondition(), rowDim.getRowCondition(), colIndex.getColCondition())
                .filter(HRStringUtils::isNotEmpty)
                .map(condition -> new FilterBuilder(SerializationUtils.fromJsonString(condition, FilterCondition.class)).getQFilter())
                .filter(Objects::nonNull).forEach(filters::add);
        // Sum mode needs calType 1 and a set colValue, and the value field's number is looked up
        // by that id in soehrr_reportfield. Any other case counts rows.
        String field = "1".equals(colIndex.getCalType()) && colIndex.getColValue() != null
                ? BusinessDataServiceHelper.loadSingle(colIndex.getColValue(), "soehrr_reportfield").getString("number") : null;
        DynamicObjectCollection rows = QueryServiceHelper.query(rule.getDataSource(), field == null ? "id" : "id," + field,
                filters.toArray(new QFilter[0]));
        if (field == null) {
            return rows.size();
        }
        // Nulls are skipped and each value is parsed from its string form: values 2, null and 5.5
        // give 7.5, while the same three rows in count mode give 3. A non-numeric value throws
        // NumberFormatException, which fails the whole task.
        return rows.stream().map(row -> row.get(field)).filter(Objects::nonNull)
                .map(value -> new BigDecimal(value.toString())).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
