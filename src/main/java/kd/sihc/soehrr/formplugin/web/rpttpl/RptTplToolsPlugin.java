/*
 * Runs maintenance tools for report templates, fill tasks, report classify records and summary
 * reports. beforeDoOperation picks one tool by operate key. Most tools load records, gunzip the
 * stored spread JSON with GzipTools, edit it through fastjson, then compress and save it again.
 * The export tool builds preinstall SQL text: genData walks every table of the template entity and
 * of each related configuration entity in QUERY_CACHE_HANDLERS, filtered by template and version
 * entry ids, and can also download long-text XML files. The renumbering tool swaps old template
 * numbers for new ones in sheet keys, named styles, cell styles, formulas and validator rules
 * before saving.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;

/**
 * <p>报表模板的一些工具型方法</p>
 *
 */
public class RptTplToolsPlugin extends HRBaseDataCommonEdit {

    /**
     * Shared class logger; the tools log each step, and the SQL rewrite logs every statement it
     * parses.
     */
    private static final Log LOG = LogFactory.getLog(RptTplToolsPlugin.class);

    /**
     * Set from the exportjsonxml field at the start of every exportRptTpl call and read later by
     * genData. That call order is what ties genData's choice between inline spread JSON and
     * separate XML files to the current form value.
     */
    private boolean isExportJsonXml;

    /**
     * Maps an entity name to the service that can query that entity's configuration rows by
     * template entry ids. exportRptTpl visits each entry after exporting a template so that
     * variables, areas, quick access, validators and reverse checks go out with it. Being a
     * HashMap, iteration order is not insertion order.
     */
    private static Map<String, QueryInitCache> QUERY_CACHE_HANDLERS = Maps.newHashMapWithExpectedSize(16);
    static {
        // The variable entity is keyed by a literal name, while the other services report their
        // own entity name.
        QUERY_CACHE_HANDLERS.put("soehrr_rpttplvar", RptTplVarService.getInstance());
        QUERY_CACHE_HANDLERS.put(RptTplAreaService.ins().getEntityName(), RptTplAreaService.ins());
        QUERY_CACHE_HANDLERS.put(RapidAccessService.ins().getEntityName(), RapidAccessService.ins());
        QUERY_CACHE_HANDLERS.put(RptTplValidatorService.getInstance().getEntityName(), RptTplValidatorService.getInstance());
        QUERY_CACHE_HANDLERS.put(ReverseCheckService.ins().getEntityName(), ReverseCheckService.ins());
    }

    /**
     * Dispatches on the operate key after the base class has handled the event; unknown keys do
     * nothing extra. Only the batch lock removal turns an exception into an error notification;
     * exceptions from the other tools propagate to the caller.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("refreshstyle".equals(operateKey)) {
            refreshStyle();
        }else if ("showjson".equals(operateKey)) {
            showSpreadJson();
        }else if ("exportrpttpl".equals(operateKey)) {
            exportRptTpl();
        }else if ("uncompress".equals(operateKey)) {
            uncompress();
        }else if ("setrefreshrpttplnum".equals(operateKey)) {
            setRefreshRptTplNum();
        } else if ("downloaddetailfile".equals(operateKey)) {
            downloadDetailFile();
        } else if ("updatefieldsmapping".equals(operateKey)) {
            updateReportclassifyFieldsMapping();
        } else if ("modifyjson".equals(operateKey)) {
            modifyJson();
        } else if ("batchremovelockedstyle".equals(operateKey)) {
            try {
                batchRemoveLockedStyle();
            } catch (Exception e) {
                this.getView().showErrorNotification("批量移除大明细锁定性失败：" + e.getMessage());
            }
        }

    }

    /**
     * Loads the fill task whose id is in mftid and strips the style key from every cell of each
     * sheet whose template has rpttype "1". It then shows the result in two fields and writes the
     * compressed JSON back to trepcontent_tag.
     */
    private void modifyJson() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("soehrr_filltask");
        String id = this.getModel().getValue("mftid").toString();
        DynamicObject filltask = helper.loadSingle(Long.valueOf(id));
        String unzipStr = GzipTools.uncompressJson(filltask.getString("trepcontent_tag"));
        // OrderedField keeps key order, so the re-serialised JSON lists sheets, rows and cells in
        // their stored order.
        JSONObject srcSheetJson = JSONObject.parseObject(unzipStr, Feature.OrderedField);
        JSONObject sheets = srcSheetJson.getJSONObject("sheets");
        HRBaseServiceHelper tplhelper = new HRBaseServiceHelper("soehrr_rpttpl");
        for (String sheetName : sheets.keySet()) {
            // Each sheet key is taken as a template number, and the template with that number
            // decides whether the sheet is stripped; a sheet of no template is left as it is.
            DynamicObject tpl = tplhelper.loadDynamicObject(new QFilter[]{new QFilter("number", "=", sheetName)});
            if (tpl != null && "1".equals(tpl.getString("rpttype"))) {
                JSONObject sheet = sheets.getJSONObject(sheetName);
                JSONObject data = sheet.getJSONObject("data");
                JSONObject datatable = data.getJSONObject("dataTable");
                // Every row and cell the dataTable holds is walked by its own key; empty rows and
                // columns have no key.
                for (Object rowValue : datatable.values()) {
                    JSONObject rowObj = (JSONObject) rowValue;
                    for (Object colValue : rowObj.values()) {
                        JSONObject colObj = (JSONObject) colValue;
                        if (colObj.containsKey("style")) {
                            colObj.remove("style");
                        }
                    }
                }
            }
            // Logged for every sheet, stripped or not.
            LOG.info("RptTplToolsPlugin Modify {} {} Json", filltask.getString("name"), sheetName);
        }
        // Serialised once after all sheets are done, so the shown text, the shown compressed
        // string and the saved value all match.
        String unzipStrafter = srcSheetJson.toJSONString();
        this.getModel().setValue("aftermodifyjson", unzipStrafter);
        String zipStr = GzipTools.compressJson(unzipStrafter);
        this.getModel().setValue("aftermodifystr", zipStr);
        // The compressed text replaces the stored template content and is written with a single
        // update.
        filltask.set("trepcontent_tag", zipStr);
        helper.updateOne(filltask);
    }

    private void downloadDetailFile() {
        // Both ids are read as primitive longs, so both fields must hold Long values. A zero id
        // skips its branch, and when both ids are nonzero, both kinds of files download in one
        // call.
        long fillTaskId = (long) this.getModel().getValue("filltaskid");
        long sumReportId = (long) this.getModel().getValue("sumreportid");
        if (fillTaskId != 0) {
            // Queried with one id; only the first returned task is used.
            DynamicObject[] fillTasks = FillTaskService.ins().getFillTasks(Lists.newArrayList(fillTaskId));
            if (HRArrayUtils.isEmpty(fillTasks)) {
                return;
            }
            DynamicObject fillTask = fillTasks[0];
            DynamicObjectCollection fileEntries = fillTask.getDynamicObjectCollection("entryentity");
            if (HRCollUtil.isEmpty(fileEntries)) {
                this.getView().showTipNotification("暂无明细文件");
            }
            // Starts one browser download per file entry.
            for (DynamicObject fileEntry : fileEntries) {
                String fileUrl = fileEntry.getString("url");
                // The stored url goes into the path parameter of the attachment download endpoint
                // under the domain context url.
                this.getView().download( UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + fileUrl );
            }
        }
        // Independent of the fill task branch above; the earlier return only ends this call when
        // the fill task is missing.
        if (sumReportId != 0) {
            DynamicObject sumReport = new SummaryReportQueryHelper().loadSumReportsById(sumReportId);
            if (HRObjectUtils.isEmpty(sumReport)) {
                return;
            }
            // Summary reports keep their files in fileentryentity rather than entryentity.
            DynamicObjectCollection fileEntries = sumReport.getDynamicObjectCollection("fileentryentity");
            for (DynamicObject fileEntry : fileEntries) {
                String fileUrl = fileEntry.getString("url");
                this.getView().download( UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + fileUrl );
            }

        }
    }

    /**
     * Builds an old-to-new number map from the entry rows; when an old number repeats, the later
     * row wins. Each template found by an old number has its spread JSON and validator rules
     * rewritten and is renumbered; all templates are saved together at the end.
     */
    private void setRefreshRptTplNum() {
        DynamicObjectCollection numberMappings = this.getView().getModel().getEntryEntity("entryentity");
        Map<String,String> oldMapNew = Maps.newHashMapWithExpectedSize(numberMappings.size());
        for (DynamicObject numberMapping : numberMappings) {
            String oldNumber = numberMapping.getString("oldnumber");
            String newNumber = numberMapping.getString("newnumber");
            oldMapNew.put(oldNumber, newNumber);
        }
        LOG.info("RptTplToolsPlugin.setRefreshRptTplNum oldMapNew = {}", oldMapNew);
        // Only the old numbers are queried, so mapping rows whose old number has no template are
        // skipped without notice.
        String[] oldNumbers = oldMapNew.keySet().toArray(new String[0]);
        DynamicObject[] oldRptTpls = RptTplService.getInstance().loadDynamicObjectArray(new QFilter[]{
                new QFilter("number", "in",oldNumbers)
        });
        // Rows without a new number take no part in the rewrites below.
        oldMapNew.values().removeIf(HRStringUtils::isEmpty);
        for (DynamicObject oldRptTpl : oldRptTpls) {
            String oldNumber = oldRptTpl.getString("number");
            String newNumber = oldMapNew.get(oldNumber);
            // With an empty new number the template, its workbook and its rules stay as they are
            // and only a warning is logged.
            if(HRStringUtils.isEmpty(newNumber)){
                LOG.warn("RptTplToolsPlugin.setRefreshRptTplNum oldNumber = {} has no newNumber", oldNumber);
            }else {
                // Both rewrites read the template's current number, so they must run before the
                // number is changed.
                reSetSpreadJson(oldRptTpl, oldMapNew);
                reSetVerRule(oldRptTpl, oldMapNew);
                oldRptTpl.set("number", newNumber);
            }
        }
        // One save writes every renumbered template and its rewritten version entries.
        RptTplService.getInstance().save(oldRptTpls);

        this.getView().showSuccessNotification("刷新重置报表模板编码成功。");


    }

    /**
     * Collects the ids of all version entries of the template and loads their validators. It then
     * applies every old/new pair in the map as a plain substring replacement in tarvalue and
     * expression. With the map A01 to B01, the expression "A01!B2+A02!C3" becomes "B01!B2+A02!C3".
     * References to other templates in the map are updated too.
     */
    private void reSetVerRule(DynamicObject oldRptTpl, Map<String,String> oldMapNew) {
        DynamicObjectCollection entryEntity = oldRptTpl.getDynamicObjectCollection("entryentity");
        List<Long> rptEntryIds = entryEntity.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
        DynamicObject[] validators = RptTplValidatorService.getInstance().loadByRptEntryIds(rptEntryIds);
        // Pairs are applied in HashMap order, one after another, to the same strings.
        for (Map.Entry<String, String> oldNewEntry : oldMapNew.entrySet()) {
            String oldNumber = oldNewEntry.getKey();
            String newNumber = oldNewEntry.getValue();
            // 校验规则
            for (DynamicObject validator : validators) {
                String tarValue = validator.getString("tarvalue");
                String expression = validator.getString("expression");
                // The field is set only when the text actually contains the old number.
                if (tarValue.contains(oldNumber)) {
                    tarValue = tarValue.replace(oldNumber, newNumber);
                    validator.set("tarvalue", tarValue);
                }
                if (expression.contains(oldNumber)) {
                    expression = expression.replace(oldNumber, newNumber);
                    validator.set("expression", expression);
                }
            }
        }

        // Validators are saved once after all pairs, even if none changed.
        RptTplValidatorService.getInstance().save(validators);
    }

    private void reSetSpreadJson(DynamicObject oldRptTpl, Map<String,String> oldMapNew) {
        // Rewrites both the spread JSON and the sample spread JSON of every version entry,
        // decompressing and recompressing each one.
        DynamicObjectCollection entryEntity = oldRptTpl.getDynamicObjectCollection("entryentity");
        for (DynamicObject verEntry : entryEntity) {
            // The template's own number, read before renumbering, tells replaceNumber which sheet
            // is the template's main sheet.
            String oldNumber = oldRptTpl.getString("number");
            String spreadJson = verEntry.getString("json_tag");
            String sampleSpreadJson = verEntry.getString("samplejson_tag");
            // Both tags are decoded to JSON objects by the helper, edited in place and
            // recompressed into the same entry.
            JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
            JSONObject sampleSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(sampleSpreadJson);

            replaceNumber(spreadJsonObject, oldMapNew, oldNumber);
            verEntry.set("json_tag", GzipTools.compressJson(spreadJsonObject.toJSONString()));

            replaceNumber(sampleSpreadJsonObject, oldMapNew, oldNumber);
            verEntry.set("samplejson_tag", GzipTools.compressJson(sampleSpreadJsonObject.toJSONString()));
        }
    }

    private void replaceNumber(JSONObject spreadJsonObject, Map<String, String> oldMapNew, String rptTplNumer) {
        // Renames the template's own sheet first, using its mapped new number. Templates are
        // loaded by the map's keys, so their own number is a key here. Then every other mapped
        // number that appears as a sheet key, such as area or calculation sheets, is renamed the
        // same way.
        JSONObject sheets = spreadJsonObject.getJSONObject("sheets");
        JSONArray nameStyles = spreadJsonObject.containsKey("namedStyles") ? spreadJsonObject.getJSONArray("namedStyles") : new JSONArray();

        // 模板编码
        String rptTplNumberNew = oldMapNew.get(rptTplNumer);

        // sheet 模板编码
        doReplaceNumber(sheets, nameStyles, rptTplNumer, rptTplNumberNew, oldMapNew);

        // With the template A and the map {A to B, C to D}, sheet A has already become B; this
        // loop turns sheet C into D if present and skips A.
        for (Map.Entry<String, String> oldNewEntry : oldMapNew.entrySet()) {
            String oldNumber = oldNewEntry.getKey();
            String newNumber = oldNewEntry.getValue();

            // sheet 区域编码
            // 计算、区域
            if (!HRStringUtils.equals(oldNumber, rptTplNumer)) {
                // The own number is skipped because its sheet was already moved to the new key
                // above.
                doReplaceNumber(sheets, nameStyles, oldNumber, newNumber, oldMapNew);
            }
        }

    }

    /**
     * Acts only if a sheet is keyed by oldNumber. Named styles whose names start with oldNumber
     * are renamed, and the old-to-new names are recorded in memo. Every cell's style reference and
     * formula in that sheet is then updated, and finally the sheet is moved to newNumber with a
     * matching name field. A missing sheet only logs a warning.
     */
    private void doReplaceNumber(JSONObject sheets, JSONArray nameStyles, String oldNumber, String newNumber, Map<String, String> oldMapNew) {
        // sheet
        if (sheets.containsKey(oldNumber)){
            // The data and dataTable nodes are assumed present on any sheet that exists.
            JSONObject oldNode = sheets.getJSONObject(oldNumber);
            // data
            JSONObject data = oldNode.getJSONObject("data");
            // dataTable
            JSONObject dataTable = data.getJSONObject("dataTable");

            // 记录旧的来源编码样式和新的样式编码关系,后续格式刷需要
            Map<String,String> memo = Maps.newHashMapWithExpectedSize(16);
            //style
            for (Object nameStyle : nameStyles) {
                // Every namedStyles element is treated as a JSON object with a name.
                JSONObject tarStyle = (JSONObject) nameStyle;
                String styleName = tarStyle.getString("name");
                // Only styles whose name begins with the old number belong to this sheet and are
                // renamed.
                if (!styleName.startsWith(oldNumber)) {
                    continue;
                }
                // replaceAll takes oldNumber as a regular expression and replaces every
                // occurrence; "A01_title" with A01 to B01 becomes "B01_title".
                String newStyleName = styleName.replaceAll(oldNumber, newNumber);
                tarStyle.put("name", newStyleName);
                // memo lets cells that point to a renamed style, directly or through parentName,
                // be redirected to the new name.
                memo.put(styleName, newStyleName);
            }
            // A named style's own parentName follows its renamed parent as the cells' references do.
            for (Object nameStyle : nameStyles) {
                JSONObject tarStyle = (JSONObject) nameStyle;
                if (memo.containsKey(tarStyle.getString("parentName"))) {
                    tarStyle.put("parentName", memo.get(tarStyle.getString("parentName")));
                }
            }

            // Each row value and each cell value is cast to a JSON object.
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                JSONObject rowJsonObject = (JSONObject) rowEntry.getValue();
                // Style references are redirected in cells that carry a style key; formulas are
                // rewritten in every cell.
                rowJsonObject.forEach((key,colVal) ->{
                    JSONObject colJsonObject = (JSONObject) colVal;
                    if (colJsonObject.containsKey("style")){
                        Object colStyleObj = colJsonObject.get("style");
                        // 格式刷会导致的数据结构问题
                        if (colStyleObj instanceof JSONObject) {
                            // The object form of a cell style, left by the format painter, refers
                            // to its named style through parentName; the string form is the named
                            // style's name itself.
                            JSONObject colStyle = (JSONObject) colStyleObj;
                            if (colStyle.containsKey("parentName")) {
                                String parentName = colStyle.getString("parentName");
                                if (memo.containsKey(parentName)) {
                                    colStyle.put("parentName", memo.get(parentName));
                                }
                            }
                        }else if (colStyleObj instanceof String){
                            // A plain string style is swapped for its new name when memo holds it;
                            // names not renamed here stay as they are.
                            String styleStr = (String) colStyleObj;
                            if (memo.containsKey(styleStr)) {
                                colJsonObject.put("style", memo.get(styleStr));
                            }
                        }
                    }
                    // 计算字段内部表达式
                    String formula = colJsonObject.getString("formula");
                    // Every pair in the whole map is applied, not just this sheet's, so
                    // "=A01!B2+C01!D4" with A01 to B01 and C01 to D01 becomes
                    // "=B01!B2+D01!D4".
                    if (HRStringUtils.isNotEmpty(formula)) {
                        for (Map.Entry<String, String> entry : oldMapNew.entrySet()) {
                            String valNumber = entry.getValue();
                            String keyNumber = entry.getKey();
                            if (formula.contains(keyNumber)){
                                formula = formula.replace(keyNumber, valNumber);
                            }
                        }
                        // Written back even when no pair matched.
                        colJsonObject.put("formula", formula);
                    }
                });
            }

            // The same node is re-keyed under the new number; put replaces any sheet already
            // stored under that key.
            sheets.remove(oldNumber);
            oldNode.put("name", newNumber);
            sheets.put(newNumber, oldNode);
        }else {
            // A number with no sheet is not an error here, because the loop in replaceNumber tries
            // every mapped number on every template.
            LOG.warn("RptTplToolsPlugin.replaceNumber has no oldNumber = {}", oldNumber);
        }

    }

    private void uncompress() {
        // Debugging aid: gunzips the compressed spread JSON typed into the form and shows it
        // pretty-printed in spreadcontent2. Empty input only shows a tip.
        String compressSpreadJson = (String) this.getModel().getValue("compressspreadjson_tag");
        if (HRStringUtils.isEmpty(compressSpreadJson)) {
            this.getView().showTipNotification("请输入要解压的spreadJson压缩字符串。");
            return;
        }
        String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
        // Parsed with OrderedField so the pretty output keeps the stored key order.
        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        // WriteMapNullValue keeps null-valued keys visible, and WriteDateUseDateFormat prints
        // dates as formatted text.
        String pretty = JSON.toJSONString(spreadJsonObject,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
        this.getModel().setValue("spreadcontent2", pretty);
    }


    private void exportRptTpl() {
        // Reads a comma-separated list of template numbers and builds one SQL script for all of
        // them. For each template, the template's own tables are exported first, then the related
        // configuration rows found by its version entry ids. The script is shown in the ksqltext
        // editor and nothing is written to the database.
        String exportNumbers = (String) this.getModel().getValue("exportrpttplnums");
        boolean isNewVersion = (Boolean) this.getModel().getValue("isnewversion");
        // Both Boolean fields are unboxed, so they must hold values; the XML flag is kept in the
        // field that genData reads.
        isExportJsonXml = (Boolean)this.getModel().getValue("exportjsonxml");

        if (HRStringUtils.isEmpty(exportNumbers)) {
            this.getView().showTipNotification("请输入要导出的报表模板编码。");
            return;
        }
        // Split on commas without trimming, so "A, B" asks for " B".
        String[] numberSplits = exportNumbers.split(",");
        // 100 numbers pass and 101 are rejected before anything is loaded.
        if (HRArrayUtils.isNotEmpty(numberSplits) && numberSplits.length > 100) {
            this.getView().showTipNotification("一次最多导出100条报表模板数据。");
            return;
        }
        StringBuilder kSqlText = new StringBuilder();
        for (String number : numberSplits) {
            QFilter rptTplQfilter = new QFilter("number", "=", number);
            HRBaseServiceHelper rptTplHelper = new HRBaseServiceHelper("soehrr_rpttpl");
            // Each number is loaded separately; a missing one shows a tip, and the loop goes on
            // with the next number.
            DynamicObject rptTpl = rptTplHelper.loadDynamicObject(rptTplQfilter.toArray());
            if (HRObjectUtils.isEmpty(rptTpl)) {
                this.getView().showTipNotification(String.format("报表编码：%s的报表模板数据不存在",number));
            } else {
                List<Long> entryIds;
                if (isNewVersion){
                    // With isnewversion, only the new-version and effective entries are exported;
                    // otherwise every version entry is.
                    entryIds = getCurrentRptEntryId(rptTpl);
                }else {
                    entryIds = getRptEntryId(rptTpl);
                }
                // Passing entryIds lets genData limit the template entry table to the chosen
                // versions.
                genData("soehrr_rpttpl", new DynamicObject[]{rptTpl}, kSqlText, entryIds);
                // 报表模板变量、区域等关联配置数据
                for (Map.Entry<String, QueryInitCache> cacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
                    // Each related entity is queried by the same entry ids; an empty result adds
                    // nothing to the script.
                    QueryInitCache queryInitCache = cacheEntry.getValue();
                    List<ReportCacheDto> cacheDtoList = queryInitCache.queryRptTplConfByEntryIds(entryIds);
                    if (HRCollUtil.isEmpty(cacheDtoList)) {
                        continue;
                    }
                    // The returned DTOs are turned back into dynamic objects so genData can read
                    // their ids.
                    List<DynamicObject> dynamicObjects = cacheDtoList.stream()
                            .map(ReportCacheDto::convertDynamicObject)
                            .collect(Collectors.toList());
                    // No entryIds are passed, so related entities are filtered only by their own
                    // ids.
                    genData(cacheEntry.getKey(), dynamicObjects.toArray(new DynamicObject[0]), kSqlText, null);
                }
            }
        }
        // The whole script is set once after all numbers are processed.
        CodeEdit codeSQLshow = this.getView().getControl("ksqltext");
        codeSQLshow.setText(kSqlText.toString());
    }

    /**
     * Returns the ids of every version entry, in collection order.
     */
    private List<Long> getRptEntryId(DynamicObject rptTpl) {
        DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");
        return entryEntity.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
    }

    private List<Long> getCurrentRptEntryId(DynamicObject rptTpl) {
        RptTplService rptTplService = RptTplService.getInstance();
        // 当前版本
        DynamicObject newVersionEntry = rptTplService.getNewVersionEntry(rptTpl);
        // Holds at most two ids, the new-version entry first and the effective entry second.
        // Either may be missing; if both lookups return the same entry, its id appears twice,
        // which the IN list in genData accepts.
        List<Long> entryIds = Lists.newArrayListWithExpectedSize(2);
        if (!HRObjectUtils.isEmpty(newVersionEntry)){
            entryIds.add(newVersionEntry.getLong("id"));
        }
        // 生效版本
        DynamicObject currentEntry = rptTplService.getCurrentEntry(rptTpl);
        if (!HRObjectUtils.isEmpty(currentEntry)){
            entryIds.add(currentEntry.getLong("id"));
        }
        return entryIds;
    }

    /**
     * Looks up the metadata of the entity named by entityNumber and walks all its entity types. For
     * each type with a table, it collects columns per physical table, builds a where clause from
     * the given record ids, and appends a preinstall script per table; multi-basedata link tables
     * come last. Returns the record ids, or an empty list with a tip when no records are given.
     */
    private List<Object> genData(String entityNumber, DynamicObject[] rptTpls, StringBuilder ksqltext, List<Long> entryIds) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String fid = mainEntityType.getPrimaryKey().getAlias();


        // 指定的对象
        if (rptTpls.length == 0) {
            this.getView().showTipNotification("no output");
            return Lists.newArrayList();
        }
        // Long ids are written bare and other ids are quoted, so [101, "x"] becomes "101,'x'".
        List<Object> idList = Arrays.stream(rptTpls).map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList());
        String idListStr = idList.stream()
                .map(obj -> obj instanceof Long ? obj.toString() : String.format(Locale.ROOT, "'%s'", obj))
                .collect(Collectors.joining(","));
        // 由于RPTTPLENTRY存在多版本，那么同一个模板可能会存在多个版本，所以需要单独处理
        Collection<EntityType> entityTypes = mainEntityType.getAllEntities().values();

        // Indexes the records by id for the spread JSON rewrite; on duplicate ids the later record
        // wins.
        Map<Long,DynamicObject> idMapRpt = Arrays.stream(rptTpls)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k, v) -> v));
        for (EntityType entityType : entityTypes) {
            String tableName = entityType.getAlias();
            // Entity types without a table alias have no rows of their own to export.
            if (HRStringUtils.isEmpty(tableName))
                continue;

            // LinkedHashMap keeps tables in the order their first column is found, with the
            // multilingual table added last.
            Map<String, StringBuilder> tableFileds = Maps.newLinkedHashMap();
            Set<IDataEntityProperty> mulBaseDataSet = Sets.newHashSet();
            mainFieldsExport(entityType, tableName, tableFileds, mulBaseDataSet);
            mulLangExport(entityType, tableFileds);

            // 单据主键，分录 等 <= >= 要单独写
            String wField = getWhereField(fid, idListStr, entityType);
            // 默认主键，不需要根据entryIds
            String rtEntryWField = wField;

            // Each physical table gets its own script; the where clause and route key come from
            // the entity type. rtEntryWField is declared per entity type, so only tables of the
            // type that owns the template entry table can see the narrowed clause.
            for (Map.Entry<String, StringBuilder> entry : tableFileds.entrySet()) {
                String entryTable = entry.getKey();
                LOG.info("RptTplToolsPlugin.genData entryTable= {}", entryTable);

                // 模板分录表单独处理 spread json
                if ("t_soehrr_rpttplentry".equals(entryTable)) {
                    // The template entry table holds the spread JSON columns and is filtered by
                    // version entry ids when any are given.
                    LOG.info("RptTplToolsPlugin.genData entryTable= {}", entryTable);
                    // Without entry ids, every version entry of the chosen templates is exported.
                    if (HRCollUtil.isEmpty(entryIds)){
                        ksqltext.append(genKqlString(entry.getValue().toString(), entryTable, wField, entityType.getDBRouteKey()));
                    }else {
                        // 重新构建
                        StringBuilder rtEntryWFieldBuilder = new StringBuilder(16);
                        // With entryIds [11, 12], the clause becomes wField + " and FENTRYID IN
                        // (11,12)"; the else branch guarantees at least one id, so removing the
                        // trailing comma is always valid.
                        rtEntryWFieldBuilder.append(wField).append(" and FENTRYID IN (");
                        for (Long entryId : entryIds) {
                            rtEntryWFieldBuilder.append(entryId).append(",");
                        }
                        rtEntryWFieldBuilder.deleteCharAt(rtEntryWFieldBuilder.length()-1).append(')');
                        rtEntryWField = rtEntryWFieldBuilder.toString();
                        String kSql = genKqlString(entry.getValue().toString(), entryTable, rtEntryWField, entityType.getDBRouteKey());
                        // When XML files are not requested, the long JSON columns are written
                        // inline into the insert statements from the loaded entries.
                        if (!isExportJsonXml) {
                            // 将 json 写入 sql
                            kSql = writeSpreadJsonToSql(kSql, idMapRpt);
                        }
                        ksqltext.append(kSql);
                    }
                }else {
                    ksqltext.append(genKqlString(entry.getValue().toString(), entryTable, wField, entityType.getDBRouteKey()));
                }
                // In XML mode, the entry table and the two row and column tables are generated
                // again, and every long-text file the builder returns is downloaded.
                if (isExportJsonXml) {
                    if("t_soehrr_rpttplentry".equals(entryTable)
                            || "t_soehrr_rpdaccol".equals(entryTable)
                            || "t_soehrr_rpdacrow".equals(entryTable)) {
                        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
                        // Uses rtEntryWField, so the XML for the entry table covers only the
                        // selected versions.
                        Map<String, Object> result = builder.genInsertSQLScript(DBRoute.of(entityType.getDBRouteKey()), entryTable, entry.getValue().toString(), rtEntryWField, "", "");
                        // The builder's xml result is read as a map of file name to StringWriter;
                        // UTF-8 bytes of each writer become one download.
                        Map<String, Object> longTextDataFile = (Map<String, Object>) result.get("xml");
                        if (longTextDataFile != null) {
                            for (Map.Entry<String, Object> longTextEntry : longTextDataFile.entrySet()) {
                                StringWriter sw = (StringWriter) longTextEntry.getValue();
                                byte[] bArray = sw.toString().getBytes(StandardCharsets.UTF_8);
                                InputStream ins = new ByteArrayInputStream(bArray);
                                exportFile(ins, longTextEntry.getKey());
                            }
                        }
                    }
                }
            }
            // Each multi-basedata property set aside by mainFieldsExport becomes a link table
            // export with pkid, the entity's primary key column and fbasedataid, under the same
            // where clause.
            for (IDataEntityProperty property : mulBaseDataSet) {
                String mulBaseDataFieldStr =String.format(Locale.ROOT, "fpkid,%s,fbasedataid",entityType.getPrimaryKey().getAlias());
                ksqltext.append(genKqlString(mulBaseDataFieldStr, ((MulBasedataProp) property).getDynamicCollectionItemPropertyType().getAlias(), wField, entityType.getDBRouteKey()));
            }
        }

        return idList;
    }

    /**
     * Stores the stream in the temporary file cache under the given file name, with the given 5000
     * argument, and starts a browser download of the returned url.
     */
    private void exportFile(InputStream ins, String sqlFileName) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        this.getView().download(url);
    }

    private String writeSpreadJsonToSql(String kSql, Map<Long,DynamicObject> idMapRpt) {
        LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql kSql = {}", kSql);
        // Splits the script into statements on semicolons, skips DELETE statements, and parses
        // each INSERT into column and value lists. It finds the FID, FENTRYID, FJSON_TAG and
        // FSAMPLEJSON_TAG positions and puts the matching in-memory entry's compressed JSON into
        // the two JSON value slots. It relies on each statement having the form "INSERT INTO
        // t_soehrr_rpttplentry (cols) VALUES (vals)"; values split on the commas outside quoted
        // texts.
        String[] sqlSplits = kSql.split(";");
        LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql sqlSplits = {}", sqlSplits);
        // 将分录的 json 写回对应的值位置
        for (int index = 0 ; index < sqlSplits.length; index ++) {
            String sqlSplit = sqlSplits[index].trim();
            if (HRStringUtils.isEmpty(sqlSplit)) {
                continue;
            }
            sqlSplit = sqlSplit.trim();
            // Newlines are removed so the prefix check and the " VALUES " split see one line per
            // statement.
            sqlSplit = sqlSplit.replaceAll("\n", "");
            // 先以sql语句为单位遍历,以delete打头的sql语句略过
            if (sqlSplit.startsWith("DELETE")) {
                // Delete statements carry no values and are kept unchanged.
                continue;
            }
            // 将insert替换为空,只为了获取表字段名和字段值
            String expression = sqlSplit.replace("INSERT INTO t_soehrr_rpttplentry","");
            // Dropping the insert prefix leaves "(cols) VALUES (vals)".
            LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql expression = {}", expression);
            // 拆分字段区与值区
            String[] fieldAndVal = expression.split(" VALUES ");
            // The part before " VALUES " is the column list and the part after is the value list.
            String fields = fieldAndVal[0];
            String values = fieldAndVal[1];
            // 去除左右括号
            fields = fields.substring(1, fields.length()-1);
            values = values.substring(1, values.length()-1);
            String[] fieldSplits = fields.split(",");
            String[] valueSplits = values.split(",(?=(?:[^']*'[^']*')*[^']*$)");

            // Columns are found by exact upper-case name. With the columns
            // "FID,FENTRYID,FJSON_TAG" and the values "5,7,NULL", fid is 5, the entry id is 7 and
            // the third value is replaced.
            int fidIndex = Lists.newArrayList(fieldSplits).indexOf("FID");
            int fEntryIdIndex = Lists.newArrayList(fieldSplits).indexOf("FENTRYID");
            int jsonIndex = Lists.newArrayList(fieldSplits).indexOf("FJSON_TAG");
            int sampleJsonIndex = Lists.newArrayList(fieldSplits).indexOf("FSAMPLEJSON_TAG");
            // The FID and FENTRYID values must be bare numbers for Long.parseLong.
            long fid = Long.parseLong(valueSplits[fidIndex]);
            long fEntryId = Long.parseLong(valueSplits[fEntryIdIndex]);
            DynamicObject rptTplEntry = getRptTplEntry(fid, fEntryId, idMapRpt);
            if(null == rptTplEntry){
                LOG.error("RptTplToolsPlugin.writeSpreadJsonToSql rptTplEntry = {} is null",idMapRpt.entrySet());
                continue;
            }
            String spreadJsonTag = rptTplEntry.getString("json_tag");
            String sampleJsonTag = rptTplEntry.getString("samplejson_tag");
            LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql rptTplEntry = {}", rptTplEntry);
            // The stored compressed strings are wrapped in single quotes as SQL literals.
            valueSplits[jsonIndex] = "'" + spreadJsonTag + "'";
            valueSplits[sampleJsonIndex] = "'" + sampleJsonTag + "'";
            StringBuilder newValStr = new StringBuilder(16);
            newValStr.append('(');
            for (String valueSplit : valueSplits) {
                newValStr.append(valueSplit).append(',');
            }
            newValStr.deleteCharAt(newValStr.length()-1).append(")");
            LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql newValStr = {}", newValStr);
            // Keeps the original head up to " VALUES " and appends the rebuilt value list.
            sqlSplits[index] = sqlSplit.substring(0,sqlSplit.indexOf(" VALUES "))+ " VALUES " + newValStr;

        }
        // Statements are joined with a semicolon and newline.
        String rptEntrySql = String.join(";\n", sqlSplits);
        LOG.info("RptTplToolsPlugin.writeSpreadJsonToSql rptEntrySql = {}", rptEntrySql);
        return rptEntrySql;
    }

    /**
     * Finds the template by FID in the id map, then the version entry with the given id; logs and
     * returns null when either is missing.
     */
    private DynamicObject getRptTplEntry(long fid, long fEntryId, Map<Long,DynamicObject> idMapRpt) {
        LOG.info("RptTplToolsPlugin.getRptTplEntry fid = {}", fid);
        DynamicObject rptTpl = idMapRpt.get(fid);
        if (HRObjectUtils.isEmpty(rptTpl)) {
            LOG.info("RptTplToolsPlugin.getRptTplEntry rptTpl is null");
            return null;
        }
        DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            if (entry.getLong("id") == fEntryId) {
                LOG.info("RptTplToolsPlugin.getRptTplEntry entry id is {}", entry.getPkValue());
                return entry;
            }
        }
        LOG.info("RptTplToolsPlugin.getRptTplEntry entry is null");
        return null;
    }

    private String getWhereField(String fid, String idListStr, EntityType entityType) {
        String wField;
        if (entityType instanceof SubEntryType) {
            // For a sub-entry table, the clause selects sub-entry keys whose parent entry key
            // belongs to an entry of the given header ids, nesting two subqueries.
            IDataEntityType parent = entityType.getParent();
            String parentTable = parent.getAlias();
            String parentPkField = parent.getPrimaryKey().getAlias();
            String table = entityType.getAlias();
            String pkField = entityType.getPrimaryKey().getAlias();
            // All table and column names come from metadata aliases; only idListStr carries the
            // record ids.
            wField = String.format("%s in (select %s from %s where %s in (select %s from %s where %s in (%s)))",
                    pkField, pkField, table, parentPkField, parentPkField, parentTable, fid, idListStr);
        } else if (entityType instanceof EntryType) {
            String table = entityType.getAlias();
            String pkField = entityType.getPrimaryKey().getAlias();
            // For an entry table, the clause selects entry keys of rows whose header key is in the
            // id list.
            wField = String.format(" %s in (select %s from %s where %s in (%s))", pkField, pkField, table, fid, idListStr);
        } else {
            // For the header, with primary key column pk and ids 101,102, the clause is "pk in
            // (101,102)".
            wField = String.format("%s in (%s)", fid, idListStr);
        }
        return wField;
    }


    private void mulLangExport(EntityType entityType, Map<String, StringBuilder> tableFileds) {
        // Entities without a localized property add no multilingual table.
        if (entityType.getLocaleProperty() != null) {
            DynamicObjectType localObjectType = entityType.getLocaleProperty().getDynamicCollectionItemPropertyType();
            if (HRStringUtils.isNotEmpty(localObjectType.getAlias())) {

                // The multilingual column list starts with the entity's primary key column; the
                // multilingual table's own key and db-ignored properties are left out.
                StringBuilder fieldSb = new StringBuilder(entityType.getPrimaryKey().getAlias());
                for (IDataEntityProperty property : localObjectType.getProperties()) {
                    String field = property.getAlias();
                    if (HRStringUtils.isNotEmpty(field) && !property.isDbIgnore()) {
                        if (localObjectType.getPrimaryKey() == property)
                            continue;
                        if (fieldSb.length() != 0) fieldSb.append(",");
                        fieldSb.append(field);
                    }
                }

                tableFileds.put(localObjectType.getAlias(), fieldSb);
            }
        }
    }

    /**
     * Groups the entity's stored columns by physical table name. Properties with a table group go
     * to tableName plus "_" plus the group. The own primary key is skipped, and multi-basedata
     * properties are set aside for link table export.
     */
    private void mainFieldsExport(EntityType entityType, String tableName, Map<String, StringBuilder> tableFileds, Set<IDataEntityProperty> mulBaseDataSet) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            String field = property.getAlias();
            if (HRStringUtils.isNotEmpty(field) && !property.isDbIgnore()) {
                if (entityType.getPrimaryKey() == property)
                    continue;
                // 对于fbasedataid是多种基础资料列表形式的预留ID，放到最后;
                if (property instanceof MulBasedataProp) {
                    mulBaseDataSet.add(property);
                    continue;
                }
                String tableGroup = property.getTableGroup();
                // A property on the table t_a with the table group "l" lands in t_a_l.
                String tbName = tableGroup == null ? tableName : tableName + '_' + tableGroup;
                StringBuilder fieldSb = tableFileds.get(tbName);
                if (fieldSb == null) {
                    // Each new table's column list starts with the parent's primary key column.
                    // For the header there is no parent, so the list starts empty and the length
                    // check below adds no leading comma.
                    String refId = entityType.getParent() == null ? "" : entityType.getParent().getPrimaryKey().getAlias();
                    fieldSb = new StringBuilder(refId);
                    tableFileds.put(tbName, fieldSb);
                }
                if (fieldSb.length() != 0)
                    fieldSb.append(',');
                fieldSb.append(field);
                // Encrypted simple properties are exported through their column name with the
                // suffix "_enp".
                if ((property instanceof ISimpleProperty) && ((ISimpleProperty) property).isEncrypt())
                    fieldSb.append("_enp");

            }
        }
    }

    private String genKqlString(String selectField, String fromfield, String wherefield,
                                String routefield) {
        // Wraps PreInsDataScriptBuilder for one table and returns the "sql" entry of its result.
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map;
        try {
            map = builder.genInsertSQLScript(DBRoute.of(routefield), fromfield, selectField, wherefield,
                    "", "");
        } catch (Exception e) {

            // Any builder failure becomes a business exception naming the table, so one bad table
            // stops the whole export.
            throw new KDBizException(e, BosErrorCode.bOS,

                    new Object[]{String.format("ErrorFormField:%s,KSQLExpPlugin Error:%s.", fromfield,
                            e.getMessage())});


        }

        return map.get("sql").toString();
    }


    private void showSpreadJson() {
        String showNumber = (String) this.getModel().getValue("shownumber");
        DynamicObject rptTpl = RptTplService.getInstance().loadDynamicObject(HrrQfilterUtils.eqNumber(showNumber));
        // Prefers the new-version entry and falls back to the effective entry; a tip is shown when
        // neither exists.
        DynamicObject newVersionEntry = RptTplService.getInstance().getNewVersionEntry(rptTpl);
        // The template is loaded by number from shownumber and is expected to exist.
        if (HRObjectUtils.isEmpty(newVersionEntry)) {
            newVersionEntry = RptTplService.getInstance().getCurrentEntry(rptTpl);
        }
        if (HRObjectUtils.isEmpty(newVersionEntry)) {
            this.getView().showTipNotification("未获取到对应的表样。");
            return;
        }

        String spreadStr = newVersionEntry.getString("json_tag");
        String uncompressJson = GzipTools.uncompressJson(spreadStr);
        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        String pretty = JSON.toJSONString(spreadJsonObject,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
        this.getModel().setValue("spreadcontent", pretty);
    }

    private void refreshStyle() {
        String paramNumbers = (String) this.getModel().getValue("rpttplnumbers");
        if (HRStringUtils.isEmpty(paramNumbers)) {
            this.getView().showTipNotification("请输入“要刷新的模板编码”字段");
            return;
        }
        // For each template number in the comma list, every version entry whose JSON has named
        // styles is passed to FillTaskApplicationService.refreshParentName with its first sheet
        // and recompressed. All templates are saved together at the end.
        String[] rptTplNumbers = paramNumbers.split(",");
        DynamicObject[] rptTpls = RptTplService.getInstance().loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", rptTplNumbers)});
        for (DynamicObject rptTpl : rptTpls) {
            DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");
            String rptTplNumber = rptTpl.getString("number");
            for (DynamicObject entry : entryEntity) {
                String compressSpreadJson = entry.getString("json_tag");
                String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
                JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
                JSONArray nameStyles = spreadJsonObject.getJSONArray("namedStyles");
                if (HRCollUtil.isNotEmpty(nameStyles)) {
                    LOG.info("RptTplToolsPlugin.refreshStyle need refresh number = {}", rptTplNumber);
                    JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");
                    // The first sheet is the first key of the ordered parse, which is the first
                    // sheet in the stored JSON.
                    JSONObject firstSheet = (JSONObject) sheets.values().iterator().next();
                    // Entries with no named styles are left untouched and are not recompressed.
                    FillTaskApplicationService.refreshParentName(rptTplNumber, nameStyles, firstSheet);
                    entry.set("json_tag", GzipTools.compressJson(spreadJsonObject.toJSONString()));
                }
            }
        }


        RptTplService.getInstance().save(rptTpls);
        this.getView().showSuccessNotification("刷新表样成功。");

    }

    private void updateReportclassifyFieldsMapping() {
        // Copies the fieldsmapping rows of the configuration with the fixed id onto every other
        // report classify record that is set to fetch system data with the given person query and
        // business objects, then saves them.
        DynamicObject sourceClassify = QuickFillConfigQueryService.getQuickFillConfigByReportClass(1905987951427336192L);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_reportclassify");
        QFilter targetFilter = new QFilter("issysgetdata", "=", true);
        targetFilter.and(new QFilter("personqueryobj", "=", "soehrr_gzreportquery"));
        targetFilter.and(new QFilter("personbizobj", "=", "soehrr_gzreport"));
        // Excludes the source record so that its own rows are not cleared while they are being
        // copied.
        targetFilter.and(new QFilter("id", "!=", 1905987951427336192L));
        DynamicObject[] targetClassifies = hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{targetFilter});
        DynamicObjectCollection fieldsmapping = sourceClassify.getDynamicObjectCollection("fieldsmapping");

        DynamicObjectType dynamicObjectType = fieldsmapping.getDynamicObjectType();
        DynamicObject dynamicObject;
        for (DynamicObject targetClassify : targetClassifies) {
            DynamicObjectCollection targetMappings = targetClassify.getDynamicObjectCollection("fieldsmapping");
            // Existing rows are cleared, then the three mapping fields are copied into new rows of
            // the source collection's type.
            targetMappings.clear();
            for (DynamicObject mapping : fieldsmapping) {
                dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set("queryfieldname",mapping.get("queryfieldname"));
                dynamicObject.set("queryfieldnumber",mapping.get("queryfieldnumber"));
                dynamicObject.set("reportfield",mapping.get("reportfield"));
                targetMappings.add(dynamicObject);
            }
        }
        hrBaseServiceHelper.save(targetClassifies);
    }

    /**
     * 批量处理大明细锁定性
     */
    private void batchRemoveLockedStyle() {
        // 查询所有大明细的数据（根据数据日期小于）
        // 解压替换,压缩在保存回去
        // 批量更新
        Date endDate = (Date) getModelVal("enddate");
        // Without an end date nothing is queried.
        if (Objects.isNull(endDate)) {
            this.getView().showTipNotification("请输入需要处理的数据截止日期。");
            return;
        }
        // Selects fill tasks with reporttype "1" created on or before the end date, loading only
        // the content fields that are rewritten.
        DynamicObject[] fillTasks = FillTaskService.ins().query("id,trepcontent,trepcontent_tag,reportcontent,reportcontent_tag",
                (new QFilter("reporttype", "=", "1")).and("createtime", "<=", endDate).toArray());
        if (HRArrayUtils.isEmpty(fillTasks)) {
            this.getView().showTipNotification("未查询到大明细数据，请核实。");
            return;
        }
        // Both template content and report content are processed; empty values stay as they are.
        for (DynamicObject fillTask : fillTasks) {
            String tRepContentTag = fillTask.getString("trepcontent_tag");
            String reportContentTag = fillTask.getString("reportcontent_tag");
            fillTask.set("trepcontent_tag", removeNameStyleLockStyle(tRepContentTag));
            fillTask.set("reportcontent_tag", removeNameStyleLockStyle(reportContentTag));
        }
        // One update call writes every task; an empty result is reported as failure.
        Object[] update = FillTaskService.ins().update(fillTasks);
        if (HRArrayUtils.isEmpty(update)) {
            this.getView().showTipNotification("移除大明细表样的锁定样式失败。");
            return;
        }
        this.getView().showSuccessNotification("移除大明细表样的锁定样式成功。");
    }

    private String removeNameStyleLockStyle(String json) {
        // Empty input is returned as is, without decompressing.
        if (HRStringUtils.isEmpty(json)) {
            return json;
        }
        String uncompressJson = GzipTools.uncompressJson(json);
        // Removes the literal "locked":true and "locked":false with the comma that follows, or
        // that precedes a locked key ending its object, so {"locked":true,"hAlign":1} becomes
        // {"hAlign":1} and {"hAlign":1,"locked":true} becomes {"hAlign":1}.
        String newJson = uncompressJson.replaceAll("\"locked\":true,","").replaceAll("\"locked\":false,","")
                .replaceAll(",?\"locked\":(true|false)", "");
        return GzipTools.compressJson(newJson);
    }
}
