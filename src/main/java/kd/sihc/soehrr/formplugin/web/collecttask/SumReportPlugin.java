/*
 * Builds, shows and saves a summary spreadsheet that combines several fill tasks of one collect
 * task. On a new record it computes the summary through SumReportHelper. It fills the name, entry
 * rows, organisations and import description, then loads the spreadsheet into the client control
 * before binding, where it also sets toolbar options, sheet navigation, area labels and drill-down
 * links. Clicks on linked cells and saving both need the current spreadsheet JSON from the client,
 * which arrives asynchronously through spreadCallBack. State passes between requests through form
 * show parameter custom params (cache_json, cache_linkCell, cache_canlinkcells_<sheet>) and page
 * cache keys (initCacheData4SumReport, getCollectRpttplNumberAndNames, legend). Saving is
 * two-step: "beforesave" requests the JSON, and the callback then invokes "save", which cleans and
 * stores it.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.CloseToolBtnCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetCellLinkCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetCellStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetGCParamsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumReportHelper;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 汇总查看界面
 */
public class SumReportPlugin extends SihcSpreadBasePlugin {
    private static final Log LOG = LogFactory.getLog(SumReportPlugin.class);
    /**
     * These query and cache services are looked up once when the class loads and are shared by
     * every form instance; the fields below mix two ServiceFactory classes and two
     * ReportQueryService types, so each name must keep the type it is declared with.
     */
    private static final RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);
    private static final RepCacheService repCacheService = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(RepCacheService.class);
    private static final ReportQueryService reportQueryService = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(ReportQueryService.class);
    private static final CollectTaskQueryService COLLECTTASKQUERYSERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(CollectTaskQueryService.class);
    private static final kd.sihc.soehrr.business.queryservice.ReportQueryService REPORT_QUERY_SERVICE = kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(kd.sihc.soehrr.business.queryservice.ReportQueryService.class);
    /**
     * The sheet selector and the spreadsheet content field, handed to
     * FormBizChangeUtils.setBizChanged in beforeClosed.
     */
    private static final String[] UN_CHANGED_PROPS = new String[]{"sheetcombo", "trepcontent"};
    /**
     * Reads saved summary reports by primary key; only id and name are fetched, to build the
     * read-only caption.
     */
    private static final HRBaseServiceHelper soehrrSumreports = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * The caption is set before the form opens only when the opener put a
     * fromBillListHyperLinkClick param; its value is ignored, only its presence counts.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs event) {
        super.preOpenForm(event);
        BaseShowParameter formShowParameter = (BaseShowParameter) event.getFormShowParameter();
        Object fromBillListHyperLinkClick = formShowParameter.getCustomParam("fromBillListHyperLinkClick");
        if (!Objects.isNull(fromBillListHyperLinkClick)) {
            // The pk id is cast to Long, so the opener must pass a Long primary key.
            Long pkId = (Long) formShowParameter.getPkId();
            DynamicObject sumReportInfo = soehrrSumreports.queryOne("id,name", new QFilter("id", "=", pkId));
            formShowParameter.setCaption(String.format(ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"), sumReportInfo.getString("name")));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Prev/next and export are plain buttons handled in click and in the operation hooks;
        // tbmain is the toolbar.
        addClickListeners("filltaskpreviousstep", "filltasknextstep", "export");
        addItemClickListeners("tbmain");
    }

    /**
     * Runs only for a new summary; collectTaskId and fillTaskIds come from the opener's custom
     * params, and beforeBindData, showLinkDetails and getOrderSheetNumbers read the same two
     * params later, so the opener must always supply both.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> fillTaskIds = (List<Long>) getView().getFormShowParameter().getCustomParam("fillTaskIds");
        Long collectTaskId = (Long) getView().getFormShowParameter().getCustomParam("collectTaskId");
        // The collect task's summary serial number fills the %s of the localized name, so each new
        // summary of a task gets the next version label.
        getModel().setValue("name", ResManager.loadKDString("汇总版本-%s", "DetailRptSplitMergeTask_3", "sihc-soehrr-formplugin", CollectTaskService.ins().getCollecSumSerialNum(collectTaskId)));
        getModel().setValue("sumstatus", "0");
        // When the helper returns null nothing else is filled, the content field stays empty and
        // beforeBindData then returns without loading any spreadsheet.
        Map<String, String> sumData = SumReportHelper.sumReport(fillTaskIds, collectTaskId);
        if (Objects.nonNull(sumData)) {
            String sheetJson = sumData.get("sheetJson");
            // sheetJson is the compressed spreadsheet; recordJson holds per-sheet details
            // (fillArea, types, orgs, cellSumDetail) that the link, save and drill-down code read
            // back by sheet number.
            getModel().setValue("trepcontent_tag", sheetJson);
            getModel().setValue("recordjson_tag", sumData.get("recordJson"));
            getModel().setValue("collecttask", collectTaskId);
            int len = fillTaskIds.size();
            // Row index and list index match only because the entry starts empty on a new record,
            // so row i always holds fillTaskIds[i].
            for (int index = 0; index < len; index++) {
                getModel().createNewEntryRow("entryentity");
                getModel().setValue("filltask", fillTaskIds.get(index), index);
            }
            DynamicObject[] fillTaskDyns = FillTaskService.ins().getFillTasks(fillTaskIds, "exeunit");
            // Organisations are ordered by the length of their sort code, shortest first; with
            // codes "0101", "01" and "0102" the result is "01", "0101", "0102", and equal lengths
            // keep the fill-task order because the sort on an ordered stream is stable.
            List<DynamicObject> sortedOrgs = Arrays.stream(fillTaskDyns).sorted(Comparator.comparing((dynamicObject) -> {
                return dynamicObject.getString("exeunit.sortcode").length();
            }, Comparator.naturalOrder())).map((k) -> {
                return k.getDynamicObject("exeunit");
            }).collect(Collectors.toList());
            DynamicObjectCollection fillOrg = (DynamicObjectCollection) getModel().getValue("sumorgs");
            for (DynamicObject obj : sortedOrgs) {
                DynamicObject dynamicObject = fillOrg.addNew();
                dynamicObject.set("fbasedataid", obj);
            }

            getModel().setValue("sumorgs", fillOrg);
            // The sheet names are the template numbers inside the decompressed spreadsheet JSON,
            // in workbook order.
            JSONObject spreadJson = SpreadJsonHelper.getSpreadJsonByUncompress(sheetJson);
            List<String> sheetNameList = SpreadJsonHelper.getSheetNameList(spreadJson);
            List<String> sheetNamesDesc = this.getSheetNamesDesc(sheetNameList);
            // Descriptions are joined with CRLF, one per line; when none are found the field gets
            // a single space rather than an empty value.
            String importReportData = sheetNamesDesc.isEmpty() ? " " : String.join("\r\n", sheetNamesDesc);
            getModel().setValue("importreportdata", importReportData);
        }

    }

    /**
     * Also runs when reopening a saved summary; without stored content there is nothing to show
     * and none of the sheet, link or cache setup below happens.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String json = getModel().getDataEntity(true).getString("trepcontent_tag");
        if (StringUtils.isEmpty(json)) {
            return;
        }
        Long collectTaskId = (Long) getView().getFormShowParameter().getCustomParam("collectTaskId");
        List<Long> fillTaskIds = (List<Long>) getView().getFormShowParameter().getCustomParam("fillTaskIds");
        // Order matters: the entry data is prepared first, then the client receives the JSON, and
        // only then are batch commands sent that act on the loaded workbook.
        FillTaskHelper.initEntrySpreadDataForSumReport(getView(), collectTaskId, fillTaskIds);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getCliViProxy(), this.getSpreadKey(), json);
        SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
        SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand = new SetWorkbookOptions4FillTaskCommand(false);
        CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);
        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
        // The two batches differ only in CloseToolBtnCommand, which is sent when the system
        // parameter says the toolbar should not be displayed.
        if ((new SystemParamExternalService()).isDislayToolbar(true)) {
            SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{setGCParamsCommand, setWorkbookOptionsCommand, setBtnVisCommand, hideCommand})).call();
        } else {
            SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{setGCParamsCommand, setWorkbookOptionsCommand, closeToolBtnCommand, setBtnVisCommand, hideCommand})).call();
        }

        // The sheet cache must exist before setSheetAndButtonShow and setSpreadLink read area
        // settings from it.
        FillTaskService.ins().initCacheData4SumReport(super.getSpreadParam(), fillTaskIds);
        // This marker tells propertyChanged that the sheet cache is ready; sheetcombo changes made
        // before this point are ignored.
        this.getPageCache().put("initCacheData4SumReport", "initCacheData4SumReport");
        String sheetCombo = (String) this.getModel().getValue("sheetcombo");
        FillTaskHelper.setEnableStep4FillTask(this.getView(), sheetCombo, this.getOrderSheetNumbers());
        // The legend is loaded only when the page cache has no legend entry yet.
        if (HRStringUtils.isEmpty(this.getPageCache().get("legend"))) {
            RptSampleFormHelper.loadLegend4FillTask(getView());
        }

        this.setSheetAndButtonShow();
        this.setSpreadLink();
        Object fromBillListHyperLinkClick = this.getView().getFormShowParameter().getCustomParam("fromBillListHyperLinkClick");
        // When opened from the list, the summary is shown read-only: export replaces save and the
        // header fields are locked.
        if (!Objects.isNull(fromBillListHyperLinkClick)) {
            this.getView().setVisible(true, new String[]{"export"});
            this.getView().setVisible(false, new String[]{"bar_save"});
            this.getView().setEnable(false, new String[]{"name", "number", "description"});
            BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
            Long pkId = (Long) formShowParameter.getPkId();
            DynamicObject sumReportInfo = soehrrSumreports.queryOne("id,name", new QFilter("id", "=", pkId));
            // The title uses the stored record's name, while the caption below uses the model's
            // current name value.
            this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"), sumReportInfo.getString("name"))));
            this.getView().getFormShowParameter().setCaption(String.format(ResManager.loadKDString("已汇总报表-%s", "CollectTaskformPlugin_12", "sihc-soehrr-formplugin"), this.getModel().getValue("name")));
        } else {
            this.getView().setVisible(false, new String[]{"export"});
            this.getView().setVisible(true, new String[]{"bar_save"});
        }

    }

    // 设置spread下钻去向
    private void setSpreadLink() {
        String sheetName = this.getModel().getDataEntity().getString("sheetcombo");
        SheetManager sheetManager = super.getSpreadParam().getSheetManager();
        List<AreaSettingDto> lockAreas = RepCacheService.ins().getExistAreaByType(sheetManager.getInvoker(), AreaSettingEnum.LOCK);
        // The helper works out linked cells from the record JSON of this sheet and the sheet's
        // lock areas; cells it returns become clickable in the client.
        List<String> points = SumReportHelper.getLinkedData(this.getModel().getDataEntity().getString("recordjson_tag"), sheetName, lockAreas);
        if (CollectionUtils.isNotEmpty(points)) {
            for (String point : points) {
                // One link command per cell, each addressed by sheet name and the cell's range
                // string.
                SetCellLinkCommand setCellLinkCommand = new SetCellLinkCommand(MapInitHelper.ofMap("si", sheetName, "range", point));
                setCellLinkCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
            }

            // After all links are set, one style command covers the sheet's whole fill-or-total
            // area; with no linked points neither links nor this style are sent.
            SetCellStyleCommand setCellStyleCommand = new SetCellStyleCommand(MapInitHelper.ofMap("style", MapInitHelper.ofMap("td", 0), "range", repCacheService.getFillOrTotalArea(sheetManager.getInvokerByName(sheetName)).getAreaPoint()));
            setCellStyleCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        }

    }

    /**
     * Client callbacks are dispatched by method name; an empty name is ignored.
     */
    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        String methodName = param.getMethodName();
        if (!HRStringUtils.isEmpty(methodName)) {
            // A click on a linked cell needs the full spreadsheet JSON to read the summed value,
            // so the first click fetches it and later clicks reuse what cache_json already holds.
            if (HRStringUtils.equals(CallBackEnum.LINK_CALL_BACK.getM(), methodName)) {
                String cache_json = (String) this.getView().getFormShowParameter().getCustomParam("cache_json");
                if (Objects.nonNull(cache_json)) {//缓存中已经有数据则直接显示
                    this.showLinkDetails(param.getArg());
                } else {
                    // The clicked cell is parked in the show parameter and cached so it survives
                    // until the asynchronous JSON callback arrives in a later request.
                    this.getView().getFormShowParameter().setCustomParam("cache_linkCell", param.getArg());
                    this.getView().cacheFormShowParameter();
                    GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.GET_AFTER_SUMJSON.getM());
                    spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
                }
            } else if (HRStringUtils.equals(CallBackEnum.GET_AFTER_SUMJSON.getM(), methodName)) {
                // Every JSON fetch replaces cache_json, so the save path always stores the latest
                // client content.
                this.getView().getFormShowParameter().setCustomParam("cache_json", param.getArg());
                if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("cache_linkCell"))) {
                    this.showLinkDetails((String) this.getView().getFormShowParameter().getCustomParam("cache_linkCell"));
                    // Clearing the parked cell keeps the next JSON callback, such as one from
                    // saving, from opening the drill-down again.
                    this.getView().getFormShowParameter().setCustomParam("cache_linkCell", null);
                } else {
                    this.getView().invokeOperation("save");
                }

                // Persists cache_json and the cleared cell for the following requests.
                this.getView().cacheFormShowParameter();
            } else {
                // Every other callback goes to the shared fill-task handler, after the sheet
                // manager is pointed at this page's cache.
                SheetManager sheetManager = super.getSpreadParam().getSheetManager();
                sheetManager.setSheetCache(this.getPageCache());
                FillTaskCallBackHandler.ins().invokeMethod(methodName, param.getArg(), super.getSpreadParam(), this);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("sheetcombo".equals(name)) {
            // Only sheet switches made after beforeBindData has built the sheet cache refresh
            // navigation and links.
            if (!HRStringUtils.isEmpty(this.getPageCache().get("initCacheData4SumReport"))) {
                this.setSheetAndButtonShow();
                this.setSpreadLink();
            }
        }

    }

    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * Both steps only ask the handler to move the sheet; the matching sheetcombo change is what
     * refreshes buttons and links.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("filltaskpreviousstep".equals(key)) {
            FillTaskCallBackHandler.previousStep(super.getSpreadParam());
        }

        if ("filltasknextstep".equals(key)) {
            FillTaskCallBackHandler.nextStep(super.getSpreadParam());
        }

    }

    /**
     * Saving takes two rounds: "beforesave" only asks the client for its JSON, and the callback
     * then invokes "save", whose branch below expects cache_json to be present.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("beforesave".equals(operate.getOperateKey())) {
            GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.GET_AFTER_SUMJSON.getM());
            spreadJsonCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        } else if ("save".equals(operate.getOperateKey())) {
            // The record JSON gives each sheet's fillArea and types, keyed by the same sheet names
            // as the spreadsheet's sheets object.
            JSONObject recordJson = JSONObject.parseObject(this.getModel().getDataEntity(true).getString("recordjson_tag"));
            String cache_json = (String) this.getView().getFormShowParameter().getCustomParam("cache_json");
            String uncompressJson = GzipTools.uncompressJson(cache_json);
            // OrderedField keeps the key order of sheets and cells when the JSON is written back.
            JSONObject object = JSONObject.parseObject(uncompressJson, new Feature[]{Feature.OrderedField});
            // The stored workbook always opens on the first sheet: activeSheetIndex 0 and
            // isSelected true only for the sheet whose index is 0.
            object.put("activeSheetIndex", 0);
            JSONObject sheets = (JSONObject) object.get("sheets");
            for (String sheetName : sheets.keySet()) {
                JSONObject sheet = sheets.getJSONObject(sheetName);
                sheet.put("isSelected", sheet.getIntValue("index") == 0);
                String fillarea = recordJson.getJSONObject(sheetName).getString("fillArea");
                if (!HRStringUtils.isEmpty(fillarea)) {
                    String collectType = recordJson.getJSONObject(sheetName).getString("collecttype");
                    String rptType = recordJson.getJSONObject(sheetName).getString("rpttype");
                    SpreadSelector fillAreaSct = new SpreadSelector(fillarea);
                    // Only sheets with a fill area whose report type is STATISTICS and whose
                    // collect type is SUM are cleaned; other sheets are stored as they are.
                    if (HRStringUtils.isNotEmpty(rptType) && HRStringUtils.isNotEmpty(collectType) && RptTypeEnum.STATISTICS.getType().equals(rptType) && CollectTypeEnum.SUM.getType().equals(collectType)) {
                        JSONObject data = sheet.getJSONObject("data");
                        JSONObject dataTable = data.getJSONObject("dataTable");
                        // dataTable keys are row numbers and each row's keys are column numbers,
                        // both as strings; for a fill area of rows 2..5 and columns 1..3, the cell
                        // at row "3", column "2" loses hyperlink, hAlign and textDecoration, while
                        // row "6" is left untouched because the bounds are inclusive.
                        dataTable.forEach((key, value) -> {
                            if (Integer.parseInt(key) >= fillAreaSct.getStartRow() && Integer.parseInt(key) <= fillAreaSct.getEndRow()) {
                                ((JSONObject) value).forEach((ikey, ivalue) -> {
                                    if (Integer.parseInt(ikey) >= fillAreaSct.getStartCol() && Integer.parseInt(ikey) <= fillAreaSct.getEndCol()) {
                                        ((JSONObject) ivalue).remove("hyperlink");
                                        if (((JSONObject) ivalue).get("style") instanceof JSONObject) {
                                            ((JSONObject) ivalue).getJSONObject("style").remove("hAlign");
                                            ((JSONObject) ivalue).getJSONObject("style").remove("textDecoration");
                                        }
                                    }

                                });
                            }

                        });
                    }
                }
            }

            // The cleaned workbook is compressed again and replaces the content field that the
            // save persists.
            String newSpreadJsonStr = GzipTools.compressJson(object.toJSONString());
            this.getModel().setValue("trepcontent_tag", newSpreadJsonStr);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful save the form always closes, either returning to the opening view or
        // opening the collect task detail page.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String parentViewId = (String) this.getView().getFormShowParameter().getCustomParam("parentViewId");
            // The parent is refreshed only when its view id was passed and that view still exists;
            // it gets the task id and the fromSumReports marker in its show parameter before the
            // refresh.
            if (!HRStringUtils.isEmpty(parentViewId) && !Objects.isNull(this.getView().getView(parentViewId))) {
                FormShowParameter formShowParameter = this.getView().getView(parentViewId).getFormShowParameter();
                Long taskId = ((DynamicObject) this.getModel().getValue("collecttask")).getLong("id");
                formShowParameter.setCustomParam("id", taskId);
                formShowParameter.setCustomParam("fromSumReports", "fromSumReports");
                this.getView().getView(parentViewId).invokeOperation("refresh");
                // The refresh runs inside this request, so the parent's actions are sent to the
                // client explicitly before this view closes.
                this.getView().sendFormAction(this.getView().getView(parentViewId));
                this.getView().close();
            } else {
                // 跳转到采集任务详情
                this.showDataReportTaskPage();
                this.getView().close();
            }
        } else if ("export".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            HashMap map = Maps.newHashMapWithExpectedSize(1);
            // The export file name joins the localized report name and today's date in yyyyMMdd
            // form with an underscore.
            map.put("fileName", String.join("_", ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue(), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getCliViProxy(), this.getSpreadKey(), map);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The close check skips fields that are not on the form, and the sheet selector and
        // content are passed to setBizChanged before the framework compares changes.
        e.setSkipNoField(true);
        DynamicObject dataEntity = getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
    }

    // 显示穿透明细
    private void showLinkDetails(String cell) {
        // 权限控制show
        Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_collecttask", DetailFillPermitemEnum.sumreport.getPermItemId());
        if (!permission.getKey()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_40", "sihc-soehrr-formplugin"), permission.getRight()));
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            JSONObject recordJson = JSONObject.parseObject(dataEntity.getString("recordjson_tag"));
            String sheetNumber = dataEntity.getString("sheetcombo");
            // The linkable cells of each sheet come from ReverseCheckService once and are then
            // kept Base64-serialized in the show parameter under a key that ends with the sheet
            // number.
            String canLinkCellStr = (String) this.getView().getFormShowParameter().getCustomParam("cache_canlinkcells_" + sheetNumber);
            List canLinkCell;
            if (Objects.isNull(canLinkCellStr)) {
                canLinkCell = ReverseCheckService.ins().checkAndOpenReverse(super.getSpreadParam(), null, sheetNumber, true);
                this.getView().getFormShowParameter().setCustomParam("cache_canlinkcells_" + sheetNumber, SerializationUtils.serializeToBase64(canLinkCell));
            } else {
                canLinkCell = (List) SerializationUtils.deSerializeFromBase64(canLinkCellStr);
            }

            JSONObject recordSheetObj = recordJson.getJSONObject(sheetNumber);
            // The cell key has the form "row:col"; its per-cell detail and the sheet's orgs are
            // passed on for the drill-down view.
            JSONArray record = recordSheetObj.getJSONObject("cellSumDetail").getJSONArray(cell);
            JSONArray orgs = recordSheetObj.getJSONArray("orgs");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soehrr_penetrateview");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("fillArea", recordSheetObj.getString("fillArea"));
            formShowParameter.setCustomParam("record", record);
            formShowParameter.setCustomParam("orgs", orgs);
            formShowParameter.setCustomParam("rptId", recordSheetObj.getLong("rptId"));
            formShowParameter.setCustomParam("rptEntryId", recordSheetObj.getLong("rptEntryId"));
            formShowParameter.setCustomParam("rptNum", sheetNumber);
            // For cell "4:2" row is "4" and col "2"; isCanLink is true only if some linkable Cell
            // has row 4 and col 2.
            String row = cell.split(":")[0];
            String col = cell.split(":")[1];
            formShowParameter.setCustomParam("row", row);
            formShowParameter.setCustomParam("col", col);
            long filterSum = canLinkCell.stream().filter((item) -> {
                return ((Cell) item).getRow() == Integer.parseInt(row) && ((Cell) item).getCol() == Integer.parseInt(col);
            }).count();
            formShowParameter.setCustomParam("isCanLink", filterSum > 0L);
            Long collectTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("collectTaskId");
            List<Long> fillTaskIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
            String rptName = FillTaskHelper.getRptNameFromNum(sheetNumber, collectTaskId, fillTaskIds);
            formShowParameter.setCustomParam("rptName", rptName);
            // The summed value is read from the spreadsheet JSON cached by the callback, at
            // dataTable[row][col].value of the current sheet.
            String cache_json = (String) this.getView().getFormShowParameter().getCustomParam("cache_json");
            String uncompressJson = GzipTools.uncompressJson(cache_json);
            JSONObject object = JSONObject.parseObject(uncompressJson, new Feature[]{Feature.OrderedField});
            JSONObject sheets = (JSONObject) object.get("sheets");
            JSONObject sheet = sheets.getJSONObject(dataEntity.getString("sheetcombo"));
            JSONObject data = sheet.getJSONObject("data");
            JSONObject dataTable = data.getJSONObject("dataTable");
            String sumValue = dataTable.getJSONObject(cell.split(":")[0]).getJSONObject(cell.split(":")[1]).getString("value");
            formShowParameter.setCustomParam("sumValue", sumValue);
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Finds the active sheet's position in the template order, then syncs the sheet cache, area
     * labels, the client's active sheet and the prev/next buttons.
     */
    private void setSheetAndButtonShow() {
        String activeSheetName = this.getActiveSheetName();
        LOG.info("log5 current sheet name {} ", activeSheetName);
        List<String> orderSheetNames = this.getOrderSheetNumbers();
        int index = 0;

        // The last match wins; if the active sheet is not in the list the index stays 0 and the
        // form behaves as if on the first sheet.
        for (int i = 0; i < orderSheetNames.size(); ++i) {
            if (activeSheetName.equals(orderSheetNames.get(i))) {
                index = i;
            }
        }

        SheetManager sheetManager = super.getSheetData();
        if (Objects.nonNull(sheetManager)) {
            sheetManager.selectSheet(activeSheetName);
            sheetManager.setSheetCache(this.getView());
        }

        this.showOrHiddenLabel(activeSheetName);
        SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
        setActiveSheetCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        // With three sheets, index 0 enables only next, index 2 only previous, and index 1 both;
        // with one sheet or none, both buttons and the selector are disabled.
        if (orderSheetNames.size() <= 1) {
            // 只有一张表或者没有表的时候上一张下一张为灰色并且切回工作表也不可点
            this.getView().setEnable(false, new String[]{"filltaskpreviousstep"});
            this.getView().setEnable(false, new String[]{"filltasknextstep"});
            this.getView().setEnable(false, new String[]{"sheetcombo"});
        } else {
            this.getView().setEnable(true, new String[]{"sheetcombo"});
            if (index == 0) {
                this.getView().setEnable(false, new String[]{"filltaskpreviousstep"});
                this.getView().setEnable(true, new String[]{"filltasknextstep"});
            } else if (index == orderSheetNames.size() - 1) {
                this.getView().setEnable(true, new String[]{"filltaskpreviousstep"});
                this.getView().setEnable(false, new String[]{"filltasknextstep"});
            } else {
                this.getView().setEnable(true, new String[]{"filltaskpreviousstep"});
                this.getView().setEnable(true, new String[]{"filltasknextstep"});
            }
        }

    }

    /**
     * The active sheet is whatever sheetcombo holds in the data entity, not what the client
     * currently shows.
     */
    private String getActiveSheetName() {
        DynamicObject dy = this.getModel().getDataEntity(true);
        LOG.info("log1 current sheet name {} ", dy.getString("sheetcombo"));
        return dy.getString("sheetcombo");
    }

    /**
     * Maps template numbers to import data names and keeps the order of sheetNames; for ["A","B"]
     * with names {A:"x"} the result is ["x"], because missing or empty names are skipped.
     */
    private List<String> getSheetNamesDesc(List<String> sheetNames) {
        if (sheetNames.isEmpty()) {
            return Collections.emptyList();
        } else {
            Map<String, String> maps = RPTTPLQUERYSERVICE.queryImportDataNameByNumber(sheetNames);
            if (maps.isEmpty()) {
                return Collections.emptyList();
            } else {
                List<String> sheetNameDesc = Lists.newArrayListWithCapacity(maps.size());
                for (String sheetName : sheetNames) {
                    if (StringUtils.isNotEmpty(maps.get(sheetName))) {
                        sheetNameDesc.add(maps.get(sheetName));
                    }
                }

                return sheetNameDesc;
            }
        }
    }

    /**
     * Every area-setting panel is hidden first, so only panels matching the current sheet's areas
     * end up visible.
     */
    private void showOrHiddenLabel(String activeSheetName) {
        for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
            this.getView().setVisible(false, new String[]{"containflex" + areaSettingEnum.getValue()});
        }

        LOG.info("log7 current sheet name {} ", activeSheetName);
        List<Long> fillTaskIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTasks(fillTaskIds, activeSheetName);
        LOG.info("log8 rptTplByFillTask {}", rptTplByFillTask);
        // Without a template for these fill tasks and this sheet, the year and period labels are
        // hidden and the area panels stay hidden.
        if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
            this.getView().setVisible(false, new String[]{"labelap"});
            this.getView().setVisible(false, new String[]{"labelapyear"});
        } else {
            this.getView().setVisible(true, new String[]{"labelap"});
            this.getView().setVisible(true, new String[]{"labelapyear"});
            boolean isCycrpt = false;
            // Whether the report is cyclical is read from the report classification of the first
            // fill task's report only; when no report is found it counts as not cyclical.
            DynamicObject[] reportInfo = REPORT_QUERY_SERVICE.queryReportByFillTask(fillTaskIds.get(0).longValue());
            if (reportInfo.length > 0) {
                DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
                isCycrpt = rptClass.getBoolean("iscycrpt");
            }

            String year = rptTplByFillTask.getString("year");
            // Cyclical reports show "<year>年" and the belonging period name; otherwise both labels
            // are hidden again.
            if (isCycrpt) {
                String beLongPeriodName = rptTplByFillTask.getDynamicObject("belongperiod").getString("name");
                Label labelapYear = this.getView().getControl("labelapyear");
                Label labelap = this.getView().getControl("labelap");
                labelapYear.setText(String.format(ResManager.loadKDString("%s年", "FillTaskPlugin_2", "sihc-soehrr-formplugin"), year));
                labelap.setText(beLongPeriodName);
            } else {
                this.getView().setVisible(false, new String[]{"labelap"});
                this.getView().setVisible(false, new String[]{"labelapyear"});
            }

            List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam());
            LOG.info("log10  reportCacheDtos.size {}", reportCacheDtos.isEmpty() ? 0 : reportCacheDtos.size());
            if (!reportCacheDtos.isEmpty()) {
                CacheObjInvoker invokerByName = super.getSheetData().getInvokerByName(getActiveSheetName());
                // Total-summary areas of the active sheet decide whether the CAL panel may appear.
                List<AreaSettingDto> totalSummary = repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);
                for (ReportCacheDto reportCacheDto : reportCacheDtos) {
                    if (reportCacheDto instanceof AreaSettingDto) {
                        AreaSettingDto areaSettingDto = (AreaSettingDto) reportCacheDto;
                        AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
                        // Every area setting found turns on its panel, except CAL, which shows
                        // only when the sheet has no TOTAL_SUMMARY area.
                        if (areaSetting != AreaSettingEnum.CAL || !HRCollUtil.isNotEmpty(totalSummary)) {
                            this.getView().setVisible(true, new String[]{"containflex" + areaSetting.getValue()});
                        }
                    }
                }
            }

        }
    }

    private void lockAllSheet() {
        this.getView().setEnable(false, new String[]{"attachmentpanelap"});
        List<String> orderSheetNames = this.getOrderSheetNumbers();
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> {
            return Lists.newArrayListWithCapacity(orderSheetNames.size());
        }));
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
    }

    /**
     * Opens the collect task detail in a new main tab and passes the same id and fromSumReports
     * marker that the parent-refresh path sets.
     */
    private void showDataReportTaskPage() {
        Long taskId = ((DynamicObject) this.getModel().getValue("collecttask")).getLong("id");
        DynamicObject dynamicObject = COLLECTTASKQUERYSERVICE.getCollectTask(taskId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // The page id joins the form id, task id and global session id, so the same task in the
        // same session always gets the same page id.
        formShowParameter.setPageId("soehrr_clcttaskdet" + taskId + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin") + dynamicObject.getString("name"));
        formShowParameter.setCustomParam("id", taskId);
        formShowParameter.setCustomParam("fromSumReports", "fromSumReports");
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the template numbers in collect-task order; the first call asks CollectTaskService
     * and stores the numbers as a JSON array in the page cache, and later calls parse that array.
     */
    private List<String> getOrderSheetNumbers() {
        String rpttplNumberAndNames = this.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        if (StringUtils.isEmpty(rpttplNumberAndNames)) {
            Long solutionId = (Long) this.getView().getFormShowParameter().getCustomParam("collectTaskId");
            List<Long> fillTaskIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("fillTaskIds");
            List<Pair<String, String>> rpttplSheetNumberAndNames = CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, fillTaskIds);
            // Only the numbers (pair keys) are kept; names are dropped. An empty result is stored
            // as "[]", which is not empty, so the service is not asked again on this page.
            rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList()));
            this.getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
        }

        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }
}
