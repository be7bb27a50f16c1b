/*
 * Handles the workbook JSON that the spreadsheet control sends back, choosing the action by
 * callback method name in invokeMethod. Save paths either commit the user-input records or delete
 * them all for fast fill. They then compress the workbook into the fill task, save it and update
 * the fill-area records. Check, audit report, state-assets validation, import of summary data,
 * send-back and cell drill-through build on the same saved entity and on the sheet manager's
 * cached settings. Sheet stepping reads the sheet order that the form put into the page cache.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.datavali.IDataValiService;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.task.FastAutoFillTask;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * @description 数据填报任务报表控件回调：取得客户端的工作簿后保存（及快速填数）、保存并提交、校验、审核上报、国资委校核、
 * 引用汇总数据、打回，以及单元格穿透、切换工作表
 * <p>
 * 保存时工作簿压缩存入填报任务的 reportcontent_tag，各工作表填报区的位置及值记入 soehrr_filltaskarea（见 ReportService），
 * 用户手工填写的单元格记入 soehrr_fillbyuserinput。
 */
public class FillTaskCallBackHandler {

    /**
     * Used only to log failures of the pluggable validation service.
     */
    private static final Log LOG = LogFactory.getLog(FillTaskCallBackHandler.class);

    private static final FillTaskCallBackHandler INSTANCE = new FillTaskCallBackHandler();

    /**
     * Resource project passed to ResManager for all messages here.
     */
    private static final String PROJECT = "sihc-soehrr-business";

    public static FillTaskCallBackHandler ins() {
        return INSTANCE;
    }

    /**
     * 客户端返回的（压缩）区域数据：按校验规则校验
     */
    public static void fillTaskCheckCell(SpreadCBackParam param, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        // The callback argument arrives gzip-compressed and is unpacked before checking; the pass
        // or fail result is not used here, since checkRule shows failures itself.
        INSTANCE.checkRule(spreadParam, GzipTools.uncompressJson(param.getArg()));
    }

    public static void previousStep(SpreadModelParam spreadParam) {
        step(spreadParam, -1);
    }

    public static void nextStep(SpreadModelParam spreadParam) {
        step(spreadParam, 1);
    }

    /**
     * 工作表下拉切换到相邻的工作表（页面缓存中的工作表顺序）
     */
    private static void step(SpreadModelParam spreadParam, int offset) {
        IDataModel model = spreadParam.getView().getModel();
        // The sheet order comes from the page cache entry under this key, stored as a JSON array
        // of template numbers.
        List<String> sheets = JSONArray.parseArray(spreadParam.getView().getPageCache().getBigObject("getCollectRpttplNumberAndNames")).toJavaList(String.class);
        // indexOf gives -1 for an unknown sheet. So nextStep then selects the first sheet (index
        // 0), while previousStep gives -2 and changes nothing.
        int index = sheets.indexOf((String) model.getValue("sheetcombo")) + offset;
        // Stepping past either end leaves the selection as it is. Example: sheets [A,B,C], at C
        // with +1 gives index 3, so no change.
        if (index >= 0 && index < sheets.size()) {
            model.setValue("sheetcombo", sheets.get(index));
        }
    }

    /**
     * 取得客户端工作簿（json）后的处理
     */
    public void invokeMethod(String method, String json, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        if (CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM().equals(method)) {
            // The fast-fill flag is read before saving because saving with it deletes the
            // user-input records instead of committing them.
            boolean fastFill = "true".equals(view.getPageCache().get("fastautofill"));
            saveSpreadData(spreadParam, json, fastFill);
            if (fastFill) {
                // The background fill runs only after the workbook is stored, so the job works on
                // the saved content.
                dispatchFastFill(view, plugin);
            }
        } else if (CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM().equals(method)) {
            // Saving first lets the submit operation act on the stored workbook and input records.
            saveSpreadData(spreadParam, json, false);
            view.invokeOperation("submit");
        } else if (CallBackEnum.FILL_CHECKRULE_BUTTON.getM().equals(method)) {
            if (checkRule(spreadParam, json)) {
                view.showSuccessNotification(ResManager.loadKDString("数据校验通过。", "FillTaskCallBackHandler_0", PROJECT));
            }
        } else if (CallBackEnum.FILLTASK_AUDIT_REPORT.getM().equals(method)) {
            if (checkRule(spreadParam, json)) {
                // The report operation is started only when every validation rule passes.
                view.invokeOperation("beforereport");
            }
        } else if (CallBackEnum.GZWDATACHECK.getM().equals(method)) {
            // The validation service receives only the fill task id, so the current workbook must
            // be saved before it runs.
            saveSpreadData(spreadParam, json, false);
            dataVali(view);
        } else if (CallBackEnum.FILLTASK_IMPORT_DATA.getM().equals(method)) {
            importData(spreadParam, json);
        } else if (CallBackEnum.AFTER_GETJSON_TOREPULSE.getM().equals(method)) {
            // Send-back stores only the workbook; user-input records are not committed on this
            // path.
            saveWorkbook(spreadParam, json);
            showRepulse(view, plugin);
        } else if (CallBackEnum.LINK_CALL_BACK.getM().equals(method)) {
            linkCell(spreadParam, json);
        }
        // 其余回调（如 INVOKE_EXTSERVICE）供扩展服务登记，未登记扩展时不处理
    }

    /**
     * 保存：手工填写记录（快速填数时全部删除）及工作簿
     */
    private void saveSpreadData(SpreadModelParam spreadParam, String json, boolean fastFill) {
        long fillTaskId = spreadParam.getView().getModel().getDataEntity().getLong("id");
        if (fastFill) {
            // Fast fill will refill the areas, so every manual-input record of this fill task is
            // removed.
            new FillByUserInputService().delete(fillTaskId);
        } else {
            for (DataTableManager table : spreadParam.getSheetManager().getDataTableManagers()) {
                // Per sheet, only the cached DTOs of the user-input entity are committed; other
                // cached settings are skipped.
                RptTplService.getInstance().commit(table.getInvoker().getAll().stream()
                        .filter(dto -> UserInputRecordDto.ENTITY_ID.equals(dto.getEntityId())).collect(Collectors.toList()));
            }
        }
        saveWorkbook(spreadParam, json);
    }

    /**
     * 工作簿存入填报任务，并记各工作表的填报区
     */
    private void saveWorkbook(SpreadModelParam spreadParam, String json) {
        DynamicObject fillTask = spreadParam.getView().getModel().getDataEntity();
        // The whole workbook JSON is stored compressed; readers such as linkCell decompress this
        // field.
        fillTask.set("reportcontent_tag", GzipTools.compressJson(json));
        fillTask.set("lastrdtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fillTask});
        // The fill-area positions and values are updated after the entity save, using the same
        // sheet managers as the client workbook.
        new ReportService().updateFillAreaWhenFillTask(spreadParam.getSheetManager().getDataTableManagers(), fillTask.getLong("id"));
    }

    /**
     * 后台快速填数，完成后以插件名回调
     */
    void dispatchFastFill(IFormView view, AbstractFormPlugin plugin) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("快速填数", "FillTaskCallBackHandler_1", PROJECT));
        jobInfo.setTaskClassname(FastAutoFillTask.class.getName());
        // The background task gets only the fill task id and reloads everything else itself.
        jobInfo.setParams(Collections.singletonMap("filltaskid", view.getModel().getDataEntity().getLong("id")));
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        // The plugin's own name is the close-callback action id, so the plugin can recognise the
        // job's return in its close callback.
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, plugin.getPluginName()));
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * 按校验规则校验工作簿，未通过时显示校验结果，返回是否通过
     */
    private boolean checkRule(SpreadModelParam spreadParam, String json) {
        // The client JSON is parsed and checked against the rules held by the sheet manager.
        ReportVerResult result = RptTplValidatorService.getInstance().verify(spreadParam.getSheetManager(), JSON.parseObject(json));
        if (result.getErrors().isEmpty()) {
            return true;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_validatorresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The whole result is serialized to Base64 so the modal result form can rebuild it from
        // its custom parameter.
        parameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(result));
        spreadParam.getView().showForm(parameter);
        return false;
    }

    /**
     * 国资委校核：系统参数指定的校核服务校核已保存的数据
     */
    private void dataVali(IFormView view) {
        List<ReportXcDataValiResult> results = new ArrayList<>();
        try {
            Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
            if (datavaliParm.getLeft() && HRStringUtils.isNotEmpty(datavaliParm.getRight())) {
                // The class named in the system parameter is built through its no-argument
                // constructor and cast to IDataValiService.
                IDataValiService service = (IDataValiService) Class.forName(datavaliParm.getRight()).getDeclaredConstructor().newInstance();
                results = service.dataVali(view.getModel().getDataEntity().getLong("id"));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.error("FillTaskCallBackHandler.dataVali error: ", e);
        }
        // An empty result list covers a disabled parameter, a blank class name, an error, or a
        // service that returned nothing.
        if (results.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("校核失败。", "FillTaskCallBackHandler_2", PROJECT));
            return;
        }
        // A single failed result with error level "-1" is a service-wide message and is shown as a
        // tip instead of a result grid.
        if (results.size() == 1 && !results.get(0).isSuccess() && "-1".equals(results.get(0).getErrorLevel())) {
            view.showTipNotification(results.get(0).getError());
            return;
        }
        // Only failures are listed, sorted by sheet name and then row, and capped at 10000
        // entries.
        List<ReportXcDataValiResult> failed = results.stream().filter(result -> !result.isSuccess())
                .sorted(Comparator.comparing(ReportXcDataValiResult::getSheetName).thenComparingInt(ReportXcDataValiResult::getRow))
                .limit(10000).collect(Collectors.toList());
        if (failed.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("校核通过。", "FillTaskCallBackHandler_3", PROJECT));
            return;
        }
        // The result form reads the failures from this page-cache key of the calling view.
        view.getPageCache().putBigObject("gzwcheckresult", JSONArray.toJSONString(failed));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_gzwvalidatorresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 引用汇总数据：所选汇总报表（表单参数 soehrr_sumreports）中同一工作表填报区的值覆盖当前填报的值，保存后刷新
     */
    private void importData(SpreadModelParam spreadParam, String json) {
        IFormView view = spreadParam.getView();
        // The custom parameter holds the selected summary report's id.
        DynamicObject sumReport = BusinessDataServiceHelper.loadSingle(view.getFormShowParameter().getCustomParam("soehrr_sumreports"), "soehrr_sumreports");
        JSONObject sumSheets = JSON.parseObject(GzipTools.uncompressJson(sumReport.getString("trepcontent_tag"))).getJSONObject("sheets");
        // OrderedField keeps the key order of sheets and cells when the workbook is written back
        // out.
        JSONObject workbook = JSON.parseObject(json, Feature.OrderedField);
        for (DataTableManager table : spreadParam.getSheetManager().getDataTableManagers()) {
            JSONObject sumSheet = sumSheets.getJSONObject(table.getSheetName());
            JSONObject sheet = workbook.getJSONObject("sheets").getJSONObject(table.getSheetName());
            // A sheet missing from either workbook is left unchanged.
            if (sumSheet == null || sheet == null) {
                continue;
            }
            for (AreaSettingDto area : table.getInvoker().<AreaSettingDto>getAllEnableByEntityId(AreaSettingDto.ENTITY_ID)) {
                // Locked areas keep their current values; only unlocked areas take the summary
                // values, cell by cell at the same row and column.
                if (!area.getAreaSetting().getIsLock()) {
                    area.convert2Selector().convertRegionToPairs().forEach(cell -> ExcelUtils.setCellValue(sheet, cell.getLeft(), cell.getRight(),
                            ExcelUtils.getCellValue(sumSheet, cell.getLeft(), cell.getRight())));
                }
            }
        }
        // Set before saveWorkbook so the same save persists the flag, which
        // FillTaskLinkTableHelper uses to follow the import to lower-level fill tasks.
        view.getModel().getDataEntity().set("isimportdata", Boolean.TRUE);
        saveWorkbook(spreadParam, workbook.toJSONString());
        // The refresh reloads the form from the values just saved.
        view.invokeOperation("refresh");
        view.showSuccessNotification(ResManager.loadKDString("引用数据成功。", "FillTaskCallBackHandler_4", PROJECT));
    }

    /**
     * 打回：打开打回消息界面，关闭后（repulsebox）刷新
     */
    public void showRepulse(IFormView view, AbstractFormPlugin plugin) {
        DynamicObject fillTask = view.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_msgsendview");
        // Opens as a new main tab; the close callback "repulsebox" lets the plugin refresh after
        // the message view closes.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("id", fillTask.getLong("id"));
        parameter.setCustomParam("parameteroptype", "repulse");
        parameter.setCustomParam("page", "repulseDetails");
        // The whole fill task entity is serialized so the message view need not reload it.
        parameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "repulsebox"));
        view.showForm(parameter);
    }

    /**
     * 单元格穿透（行:列）：启用反查的快速填报单元格打开其明细数据
     */
    private void linkCell(SpreadModelParam spreadParam, String rowCol) {
        // The argument is "row:col", for example "5:3" gives row 5 and column 3.
        int row = Integer.parseInt(rowCol.split(":")[0]);
        int col = Integer.parseInt(rowCol.split(":")[1]);
        CacheObjInvoker invoker = spreadParam.getSheetManager().getInvoker();
        ReverseCheckDto reverseCheck = ReverseCheckService.ins().getReverseCheckByCache(invoker);
        // Takes the first enabled rapid-access rule whose row dimensions include the row and whose
        // column indexes include the column.
        RapidAccessDto rapidAccess = invoker.<RapidAccessDto>getAllEnableByEntityId(RapidAccessDto.ENTITY_ID).stream()
                .filter(rule -> rule.getRowDims().stream().anyMatch(rowDim -> rowDim.getRow() == row)
                        && rule.getColIndexs().stream().anyMatch(colIndex -> colIndex.getCol() == col)).findFirst().orElse(null);
        // Nothing opens unless such a rule exists and reverse check is configured and enabled.
        if (rapidAccess == null || reverseCheck == null || !reverseCheck.isEnable()) {
            return;
        }
        DynamicObject fillTask = spreadParam.getView().getModel().getDataEntity();
        String sheetName = spreadParam.getSheetManager().getActiveSheetName();
        // The cell value is read from the last saved workbook, not from the client's current
        // content.
        JSONObject sheets = JSON.parseObject(GzipTools.uncompressJson(fillTask.getString("reportcontent_tag"))).getJSONObject("sheets");
        Object value = ExcelUtils.getCellValue(sheets.getJSONObject(sheetName), row, col);
        // The sheet name is a template number, so the template name is looked up by it for
        // display.
        ReverseCheckService.ins().showReverseCheckF7List(spreadParam.getView(), fillTask.getLong("id"), rapidAccess, reverseCheck,
                new int[]{row}, new int[]{col}, fillTask.getString("exeunit.name"),
                new RptTplQueryService().queryNameByNumber(Collections.singletonList(sheetName)).get(sheetName), value == null ? null : value.toString());
    }
}
