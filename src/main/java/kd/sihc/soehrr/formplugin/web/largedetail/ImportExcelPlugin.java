/*
 * Drives a dialog that imports an uploaded Excel workbook into a large detail report, either a
 * fill task or a sum report chosen by the "pagenumber" parameter. The upload listener copies the
 * chosen file to a local path, re-uploads it and stores the returned "serverUrl" in the model.
 * Clicking "btnstart" then reads that file back and parses every sheet named in the parent's
 * compressed spread JSON. It replaces the saved detail rows of the sheets it reads rows for and
 * returns per-sheet row counts to the parent. Sheets longer than the allowed row limit are handed to a background job.
 * Clicking "btndown" exports the current spread and its detail files instead.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.read.metadata.holder.ReadSheetHolder;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumTaskService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.enums.DetailSumPermitemEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 导入excle
 */
public class ImportExcelPlugin extends HRDynamicFormBasePlugin implements ClickListener, UploadListener {

    /**
     * Shared static services; every plugin instance uses the same service objects, so these must
     * hold no per-view state.
     */
    private static final Log LOGGER = LogFactory.getLog(ImportExcelPlugin.class);
    private static final ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE = ServiceFactory.getService(ReportExportExcelService.class);
    private static final LargeDetailRptService LARGEDETAILRPTSERVICE = new LargeDetailRptService();
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);

    private static final SystemParamExternalService SYSTEM_PARAM_EXTERNAL_SERVICE = ServiceFactory.getService(SystemParamExternalService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btndown", "btnstart", "btnreupload");
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);
        Button btnreupload = this.getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, "flestate");
        // The current time is stored in the page cache and appended to the child page id, so each
        // bind opens the embedded empty spread under a new, distinct page id.
        String time = String.valueOf(new Date().getTime());
        this.getView().getPageCache().put("data",time);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soehrr_emptyspread");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("empytspread");
        String pageId = this.getView().getPageId() + "emptyspread"+time;
        formShowParameter.setPageId(pageId);
        this.getView().getPageCache().put("emptyspreadpageid", pageId);
        this.getView().showForm(formShowParameter);
    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IFormView parentView = this.getView().getParentView();
        // "pagenumber" selects the sum report branch when it equals "soehrr_sumlargedetail"; any
        // other value is treated as a fill task.
        String pagenumber = this.getView().getFormShowParameter().getCustomParam("pagenumber");
        //校验是否正在导入中
        String filltaskid = this.getView().getFormShowParameter().getCustomParam("filltaskid");
        String json = "";
        if (HRStringUtils.equals(pagenumber,"soehrr_sumlargedetail")) {
            // On the sum report page the spread JSON comes straight from the parent's
            // "trepcontent_tag" field.
            json = parentView.getModel().getDataEntity(true).getString("trepcontent_tag");
            Boolean isimportsuccess = SumTaskService.ins().isImportSuccess(Long.parseLong(filltaskid));
            // While a previous import is not marked successful, download and start are refused; a
            // reupload click still passes this check.
            if (!isimportsuccess && (HRStringUtils.equals("btndown", key) || HRStringUtils.equals("btnstart", key))) {
                this.getView().showTipNotification(ResManager.loadKDString("数据导入中，请稍后操作。", "FillTaskListPlugin_30",
                        "sihc-soehrr-formplugin", new Object[]{}));
                return;
            }
        } else {
            DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(Long.parseLong(filltaskid));
            String billStatus = fillTask.getString("billstatus");
            fillTask.getString("taskstatus");
            // Only bill statuses "A", "G" and "F" allow import on the fill-task page; this check
            // runs after the import-in-progress check.
            boolean isfill = HRStringUtils.equals(billStatus,"A") || HRStringUtils.equals(billStatus,"G") ||
                    HRStringUtils.equals(billStatus,"F");
            json = FillTaskHelper.getJson(parentView);
            Boolean isimportsuccess = FillTaskService.ins().isImportSuccess(Long.parseLong(filltaskid));
            if (!isimportsuccess && (HRStringUtils.equals("btndown", key) || HRStringUtils.equals("btnstart", key))) {
                this.getView().showTipNotification(ResManager.loadKDString("数据导入中，请稍后操作。", "FillTaskListPlugin_30",
                        "sihc-soehrr-formplugin", new Object[]{}));
                return;
            }
            if (!isfill) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许导入。", "FillTaskListPlugin_31",
                        "sihc-soehrr-formplugin", new Object[]{}));
                return;
            }
        }
        // With no spread content there is nothing to export or import, so the click ends silently.
        if (StringUtils.isEmpty(json)){
            return;
        }

        // Permissions are checked against the sum reports entity only for download or start on the
        // sum page; every other case, including reupload on that page, is checked against the fill
        // task entity.
        if (HRStringUtils.equals(pagenumber,"soehrr_sumlargedetail") && (HRStringUtils.equals("btndown", key) || HRStringUtils.equals("btnstart",key))) {
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_sumreports", DetailSumPermitemEnum.importexcel.getPermItemId());
            if (!permission.getKey()) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("无“汇总报表”的“%s”权限，请联系管理员。", "DetailSumReportPlugin_0",
                                        "sihc-soehrr-formplugin", new Object[]{}),
                                permission.getRight()));
                return;
            }
        } else {
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", DetailFillPermitemEnum.importexcel.getPermItemId());
            if (!permission.getKey()) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25",
                                        "sihc-soehrr-formplugin", new Object[]{}),
                                permission.getRight()));
                return;
            }
        }

        // The parent's sheet manager is wrapped once and used both to export and to locate each
        // sheet's data area while importing.
        SheetManager sheetFromView = SheetManager.getSheetFromView(parentView);
        SpreadModelParam spreadModelParam = new SpreadModelParam();
        spreadModelParam.setSheetManager(sheetFromView);

        if (HRStringUtils.equals("btndown", key)){

            String spreadkey = this.getView().getFormShowParameter().getCustomParam("spreadkey");
            String fileName = this.getView().getFormShowParameter().getCustomParam("fileName");
            Map<String, List<DynamicObject>> detFileMap;
            // Sum reports group all "fileentryentity" rows by template number. Fill tasks keep
            // only "entryentity" rows whose "contenttype" is "0" and group them the same way.
            if (HRStringUtils.equals(pagenumber,"soehrr_sumlargedetail")) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pagenumber);
                QFilter filter = new QFilter("id", "=", Long.parseLong(filltaskid));
                DynamicObject filltaskobj = serviceHelper.loadDynamicObject(filter);
                DynamicObjectCollection fileentryentity = filltaskobj.getDynamicObjectCollection("fileentryentity");
                detFileMap = fileentryentity.stream()
                        .collect(Collectors.groupingBy(f -> f.getString("rpttplnum")));
            } else {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pagenumber);
                QFilter filter = new QFilter("id", "=", Long.parseLong(filltaskid));
                DynamicObject filltaskobj = serviceHelper.loadDynamicObject(filter);
                DynamicObjectCollection entryentity = filltaskobj.getDynamicObjectCollection("entryentity");
                detFileMap = entryentity.stream()
                        .filter(f ->f.getString("contenttype").equals("0"))
                        .collect(Collectors.groupingBy(f -> f.getString("rpttplnum")));
            }

            if (HRStringUtils.isEmpty(json)){
                return;
            }
            REPORT_EXPORT_EXCEL_SERVICE.exportExcel(json,detFileMap,spreadModelParam, this.getView(),fileName,spreadkey,false);

        } else if (HRStringUtils.equals("btnstart",key)){

            // "serverUrl" is written only by upload(), so it is null here if no file has been
            // uploaded yet.
            String serverUrl = (String) this.getModel().getValue("serverUrl");
            parentView.getPageCache().put("DATA_IMPORT_STATUS", "importing");
            //限流
            try(ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire("REPORT_EXPORT_LIMIT",
                    "BIGDETAIL-SUMREPORT-EXPORT")) {
                handleImportExcel(json, spreadModelParam, filltaskid, pagenumber, serverUrl);
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("超过大明细汇总表并发数限制（10），请稍后再试。", "CollectTaskPlugin_38",
                        "sihc-soehrr-formplugin", new Object[]{}));
            }
        }
        
    }

    /**
     * Downloads the uploaded file, reads each sheet between its spread selector's start row and
     * column range, and saves the rows. It returns a map of sheet number to row count to the
     * parent and closes the dialog. On any exception the dialog stays open with an error message,
     * and the parent's import status is cleared.
     */
    private void handleImportExcel(String json, SpreadModelParam spreadModelParam, String filltaskid, String pagenumber,
            String serverUrl) {
        try {
            Long startTime = new Date().getTime();
            LOGGER.error("startDownloadFile -----{}", new Date().getTime());
            String localPath = REPORT_EXPORT_EXCEL_SERVICE.downloadFile(serverUrl);
            LOGGER.error("endDownloadFile -----{}ms", (new Date().getTime()-startTime));

            startTime = new Date().getTime();
            // The local path is resolved by checkUrl under "tempfile" before the file is read.
            File tempfile = new File(REPORT_EXPORT_EXCEL_SERVICE.checkUrl("tempfile", localPath));
            LOGGER.error("endNewFile -----{}ms", (new Date().getTime()-startTime));

            if (HRStringUtils.isEmpty(json)){
                return;
            }

            // The spread JSON is gzip-compressed; only its "sheets" keys are used, as the sheet
            // names to read from the workbook.
            JSONObject spreadJson = JSONObject.parseObject(GzipTools.uncompressJson(json));
            JSONObject sheets = spreadJson.getJSONObject("sheets");
            // allowMaxRow caps how many data rows are read synchronously per sheet; rows past it
            // are left to the background job.
            Integer allowMaxRow = SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();
            Map<String, List<String[]>> result = Maps.newHashMapWithExpectedSize(16);
            Map<String, Integer> returnData = Maps.newHashMapWithExpectedSize(16);
            boolean hasSheetOverLimit = false;

            // Per-sheet start row, start column and end column, filled inside the sheet loop. They
            // are passed to the background job as well.
            Map<String, Integer> startRowmap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Integer> startMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, Integer> endMap = Maps.newHashMapWithExpectedSize(16);

            // One reader builder with one listener is reused for every sheet. The listener reads
            // startRowmap, so a sheet's entry must be stored before that sheet is read, or
            // unboxing its null start row throws.
            ExcelReaderBuilder read = EasyExcel.read(tempfile, new ReadListener() {

                @Override
                public void invoke(Object o, AnalysisContext analysisContext) {
                    // Called for each data row; it overwrites the sheet's entry with the
                    // approximate total rows minus the start row, e.g. 5200 total with start row 3
                    // gives 5197.
                    ReadSheetHolder readSheetHolder = analysisContext.readSheetHolder();
                    String sheetName = readSheetHolder.getSheetName();
                    Integer totalRowNumber = readSheetHolder.getApproximateTotalRowNumber();
                    returnData.put(sheetName,totalRowNumber- startRowmap.get(sheetName));
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext analysisContext) {

                }

                @Override
                public boolean hasNext(AnalysisContext context) {
                    ReadSheetHolder readSheetHolder = context.readSheetHolder();
                    String sheetName = readSheetHolder.getSheetName();
                    Integer rowIndex = context.readRowHolder().getRowIndex();

                    if(rowIndex > startRowmap.get(sheetName) + allowMaxRow - 1){
                        // A recorded count of exactly 0 is replaced with allowMaxRow + 1 when the
                        // limit is hit; a count already set by invoke is left unchanged.
                        if (returnData.containsKey(sheetName) && returnData.get(sheetName) == 0) {
                            returnData.put(sheetName, allowMaxRow + 1);
                        }

                        return false;
                    } else {
                        return true;
                    }
                }
            });

            for (String sheetNum : sheets.keySet()) {

                // A sheet whose selector cannot be resolved is skipped entirely, so it gets
                // neither result rows nor any map entries.
                SpreadSelector spreadSelector = null;
                try {
                    spreadSelector = REPORT_EXPORT_EXCEL_SERVICE.getSpreadSelector(spreadModelParam, sheetNum);
                } catch (Exception e) {
                    LOGGER.error("get spreadSelector error");
                    continue;
                }
                int startRow = spreadSelector.getStartRow();
                int startCol = spreadSelector.getStartCol();
                int endCol = spreadSelector.getEndCol();

                startRowmap.put(sheetNum, startRow);
                startMap.put(sheetNum, startCol);
                endMap.put(sheetNum, endCol);

                startTime = new Date().getTime();
                LOGGER.error("startReadSheet -----{}", startTime);
                // headRowNumber(startRow) makes the reader treat the first startRow rows as header
                // and return only rows after them.
                List<Object> objects = read.sheet(sheetNum).headRowNumber(startRow).doReadSync();
                LOGGER.error("endReadSheet -----{}ms", (new Date().getTime()-startTime));

                //处理
                List<String[]> rowVals = Lists.newArrayListWithCapacity(16);

                for (Object object : objects) {
                    // Rows arrive as maps from column index to cell value. Only columns startCol
                    // through endCol inclusive are copied, so start 1 and end 4 give 4-element
                    // arrays. Empty cells are stored as null and others as String.valueOf.
                    if (object instanceof Map) {
                        List<String> valList = Lists.newArrayListWithCapacity(16);
                        Map<Integer, Object> rowMap = (Map<Integer, Object>)object;

                        for (int col = startCol; col <= endCol; col++) {

                            Object val = rowMap.get(col);
                            if(HRObjectUtils.isEmpty(val)){
                                valList.add(null);
                            } else {
                                valList.add(String.valueOf(val));
                            }
                        }

                        rowVals.add(valList.toArray(new String[0]));
                    }
                }

                result.put(sheetNum,rowVals);
                // A count up to allowMaxRow that differs from the rows actually read is corrected
                // to the read size, e.g. approximate 117 but 115 rows read gives 115. Larger counts
                // are kept as the approximate value.
                if (returnData.containsKey(sheetNum)) {
                    Integer total = returnData.get(sheetNum);
                    if (total <= allowMaxRow && total != rowVals.size()) {
                        returnData.put(sheetNum, rowVals.size());
                    }
                }
            }
            // Existing data of the sheets that have rows in the workbook is deleted before the
            // newly parsed rows are saved; other sheets keep theirs.
            LARGEDETAILRPTSERVICE.deleteBeforeImport(Long.parseLong(filltaskid), pagenumber, returnData.keySet());
            LARGEDETAILRPTSERVICE.saveDetFileForParseExcel(Long.parseLong(filltaskid),result,pagenumber);

            //若有超过上限的，继续后台导入
            for (Map.Entry<String, Integer> data : returnData.entrySet()) {
                // Any sheet whose count exceeds allowMaxRow triggers the background job for the
                // whole workbook.
                if (data.getValue() > allowMaxRow) {
                    hasSheetOverLimit = true;
                }
            }
            if (hasSheetOverLimit){
                // Before dispatching the job the task's "isimportsuccess" is set to false. That is
                // the flag click() checks, so download and start stay blocked while the job runs.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pagenumber);
                QFilter filter = new QFilter("id", "=", Long.parseLong(filltaskid));
                DynamicObject filltaskobj = serviceHelper.queryOne("isimportsuccess",filter);
                filltaskobj.set("isimportsuccess", false);
                serviceHelper.saveOne(filltaskobj);
                startImportJob(filltaskid,pagenumber,serverUrl, json, startMap, endMap, startRowmap);
            }

            LOGGER.info("ImportExcelPlugin.handleImportExcel returnData:{}", returnData);
            // The parent receives the per-sheet counts, including counts above the limit for
            // sheets still being imported in the background.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }catch (Exception e){
            LOGGER.error("ImportExcelPlugin.click start error",e);
            this.getView().getParentView().getPageCache().remove("DATA_IMPORT_STATUS");
            this.getView().showErrorNotification(ResManager.loadKDString("数据导入失败，请检查上传的文件后重试。", "ImportExcelPlugin_0",
                    "sihc-soehrr-formplugin", new Object[]{}));
        }
    }


    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = null;
            String localPath = "";
            String filesize = "";
            String filename = "";
            // A map entry carries url, size and name. A plain entry is treated as a URL whose last
            // path segment becomes the file name and whose size is read from the local copy.
            if (urls[0] instanceof Map) {
                Map urlMap = (Map)urls[0];
                url = (String)urlMap.get("url");
                filesize = String.valueOf(urlMap.get("size"));
                filename = (String)urlMap.get("name");
                // The characters &, =, #, % and + in the file name are each replaced with an
                // underscore before the name is shown or uploaded.
                filename = filename.replace('&', '_');
                filename = filename.replace('=', '_');
                filename = filename.replace('#', '_');
                filename = filename.replace('%', '_');
                filename = filename.replace('+', '_');
                try {
                    localPath = REPORT_EXPORT_EXCEL_SERVICE.downloadTempFile(url);
                    LOGGER.info("ImportExcelPlugin upload localPath:{}", localPath);
                } catch (IOException e) {
                    LOGGER.error("ImportExcelPlugin.upload() downloadTempFile IOException:", e);
                    this.getView().showErrorNotification(e.getMessage());
                    // A failed temporary download stops the upload with an error notification,
                    // leaving the model unchanged.
                    return;
                }
            } else {
                url = String.valueOf(urls[0]);
                if (url.lastIndexOf("/") != -1) {
                    filename = url.substring(url.lastIndexOf("/") + 1);
                }

                try {
                    // A failed download stops the upload with an error notification, as above.
                    localPath = REPORT_EXPORT_EXCEL_SERVICE.downloadFile(url);
                } catch (IOException e) {
                    LOGGER.error(e);
                    this.getView().showErrorNotification(e.getMessage());
                    return;
                }

                File file = new File(REPORT_EXPORT_EXCEL_SERVICE.checkUrl("tempfile", localPath));
                filesize = String.valueOf(file.length());
            }

            this.getPageCache().put("impfileName", filename);
            IDataModel model = this.getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            // "filelocalpath" holds the original upload URL, not the local path.
            model.setValue("filelocalpath", url);
            this.displayFilename(filename);

            try {
                // If the re-upload fails, the name and size fields stay set but "serverUrl" is
                // not, and the page does not switch to the uploaded state.
                Map<String, String> result = REPORT_EXPORT_EXCEL_SERVICE.uploadFile(filename, localPath);
                model.setValue("serverUrl", (result).get("serverUrl"));
                model.setValue("fileuploadid", (result).get("uploadid"));
                model.setValue("clientUrl", (result).get("clientUrl"));
            } catch (Throwable e) {
                LOGGER.error("", e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }

            this.pageControl("upload");
        }
    }

    /**
     * Dispatches a realtime scheduled job that runs in the current language under a random UUID.
     * It is given the task id, page number, server URL, compressed spread JSON and the three
     * per-sheet range maps. The parameter key "pageNumebr" is spelled as here, so any reader of
     * the params must use the same key.
     */
    private void startImportJob(String filltaskid, String pageNumebr, String serverUrl, String json,
        Map<String, Integer> startMap, Map<String, Integer> endMap, Map<String, Integer> startRowMap) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("soehrr");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("importExcel");
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setId(UUID.randomUUID().toString());
        // The task class is named by a string, so renaming or moving it requires updating this
        // literal.
        jobInfo.setTaskClassname("kd.sihc.soehrr.formplugin.web.largedetail.SaveExcelDataTask");
        Map<String,Object> params = Maps.newHashMapWithExpectedSize(16);

        params.put("filltaskid", filltaskid);
        params.put("pageNumebr", pageNumebr);
        params.put("serverUrl", serverUrl);
        params.put("json", json);
        params.put("startMap", startMap);
        params.put("endMap", endMap);
        params.put("startRowMap", startRowMap);
        jobInfo.setParams(params);

        JobClient.dispatch(jobInfo);
    }

    /**
     * Only the "upload" type is handled: it shows the uploaded-state fields and the start and
     * reupload buttons, hides the other step controls and records "upload" as the current status.
     * Any other type leaves the page unchanged.
     */
    private void pageControl(String type) {
        if (HRStringUtils.equals(type, "upload")) {
            this.getView().setVisible(true, new String[]{"flestate", "flefinishedupload", "btnstart", "btnreupload"});
            this.getView().setVisible(false, new String[]{"flefleupload", "fleselectmodel", "flevalidate", "fleinstore",
                    "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground", "btndownerror", "btndownall"});
            this.getPageCache().put("currentStatus", "upload");
        }

    }

    /**
     * The same file name is written to all four labels so every step of the page shows it.
     */
    private void displayFilename(String filename) {
        Label lblfilename1 = this.getControl("lblfilename1");
        Label lblfilename3 = this.getControl("lblfilename3");
        Label lblfilename4 = this.getControl("lblfilename4");
        Label lblfilename5 = this.getControl("lblfilename5");

        lblfilename1.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
    }
}
