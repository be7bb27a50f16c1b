/*
 * Supports the data collection task form: it sets defaults, limits F7 selection, and keeps the
 * taskfillobjs entry in step with the header fields. Each entry row holds one report template with
 * its fill units, period type, period and data dates. queryTemplates picks templates by report
 * classification, report type, large-detail flag and cycle period type; addFillObjRows turns them
 * into rows, and filterFillUnit copies the fill units of all rows into the header field exeunits.
 * When rows already exist, changing the classification, distribution unit, report type or
 * large-detail flag stores the old value in the page cache and asks for confirmation. A "cancel"
 * flag in the page cache makes the next change handler return without acting. Tasks issued from a
 * parent task are filled by setTaskIssueValue, setHatchSolutionValue and taskConfig.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;

/**
 * @description 数据采集任务表单服务：默认值、F7、填报对象（taskfillobjs）的维护与发布前确认
 */
public class CollectTaskFormService {

    /**
     * Every row-level read and write in this class goes through this entry key.
     */
    private static final String ENTRY = "taskfillobjs";

    private static final HRBaseServiceHelper FILL_UNIT_PLAN_HELPER = new HRBaseServiceHelper("soehrr_fillunitplan");

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    private static final RptTplQueryService RPT_TPL_QUERY_SERVICE = new RptTplQueryService();

    /**
     * 批量设置弹窗返回值与填报对象字段的对应
     */
    private static final String[][] BATCH_FIELDS = {{"fillorg", "fillunits"}, {"belongperiod", "belongperiod"},
        {"datastarttime", "datastarttime"}, {"dataendtime", "dataendtime"}};

    /**
     * 新增：录入组织、分配单位默认为当前用户管理域的第一个HR业务单元
     */
    public void initBelowOrg(IFormView view) {
        DynamicObject hrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
        // When the user has no HR business unit, both fields stay empty.
        if (hrBu != null) {
            view.getModel().setValue("org", hrBu.getPkValue());
            view.getModel().setValue("disunit", hrBu.getPkValue());
        }
    }

    /**
     * 编辑：已过去的开始时间改为当前时间
     */
    public void setDate(IDataModel model) {
        Date startTime = (Date) model.getValue("starttime");
        // Only a start time already in the past is moved to now. An empty start time is left
        // empty.
        if (startTime != null && startTime.before(new Date())) {
            model.setValue("starttime", new Date());
        }
    }

    /**
     * 结束时间不得早于开始时间
     */
    public void endTimeHandler(IFormView view) {
        DateTimeEdit endTime = view.getControl("endtime");
        endTime.setMinDate((Date) view.getModel().getValue("starttime"));
    }

    /**
     * 可按期间填报的报表分类才显示填报对象的期间类型、所属期
     */
    public void setFieldVisable(IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        // With no classification selected, both fields are hidden.
        view.setVisible(reportClassify != null && reportClassify.getBoolean("iscycrpt"), "periodtype", "belongperiod");
    }

    /**
     * 所属年度：上一年至下一年
     */
    public void setYearComboItems(IFormView view) {
        int year = LocalDate.now().getYear();
        List<ComboItem> items = new ArrayList<>();
        // If the current year is N, the items are N-1, N and N+1, each with the year string as
        // both label and value. setPeriodDates later parses that string.
        for (int item = year - 1; item <= year + 1; item++) {
            items.add(new ComboItem(new LocaleString(String.valueOf(item)), String.valueOf(item)));
        }
        ComboEdit yearEdit = view.getControl("year");
        yearEdit.setComboItems(items);
    }

    /**
     * 报表分类系统取数时显示快速填报
     */
    public boolean setFastAutoFillVisible(IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        // Hidden when no classification is selected. The return value lets the caller clear
        // isfastautofill when the field is hidden.
        boolean visible = reportClassify != null && isShowFastFill(reportClassify.getLong("id"));
        view.setVisible(visible, "isfastautofill");
        return visible;
    }

    /**
     * 填报单位F7：仅当前用户有权管理的填报单位，选择结果回到 fillunits 回调
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent event, IFormPlugin plugin, IFormView view) {
        // The selection comes back to the plugin under action id "fillunits";
        // fillUnitsCloseCallBackHandler writes it into the current entry row.
        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(plugin, "fillunits"));
        DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
                "getEntityDimValue", RequestContext.get().getCurrUserId(), view.getFormShowParameter().getCheckRightAppId(),
                "soehrr_collecttask", "47150e89000000ac", "fillunits");
        // When the permission service grants all values, no filter is added. Otherwise only the
        // granted ids, converted from strings to Long, can be picked.
        if (!result.isAll()) {
            event.getCustomQFilters().add(new QFilter("id", "in", result.getDimValueIds().stream().map(Long::valueOf).collect(Collectors.toList())));
        }
    }

    /**
     * 周期采集任务与采集任务共用填报单位的数据权限
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent event, IFormPlugin plugin, IFormView view, String entityId) {
        // Calls the three-argument overload, so the periodic task uses the same permission check
        // on soehrr_collecttask.
        setFillUnitsShowParameter(event, plugin, view);
    }

    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        // The returned data is null when the picker closes without a choice, and the row is then
        // left as it was.
        if (rows != null) {
            view.getModel().setValue("fillunits", rows.getPrimaryKeyValues(), view.getModel().getEntryCurrentRowIndex(ENTRY));
        }
    }

    /**
     * 添加报表：报表分类下尚未添加的可用模板
     */
    public void openAddReportF7(IFormPlugin plugin, IFormView view) {
        // Ids of templates already on the entry are excluded. For example, if the classification
        // offers templates 1, 2 and 3 and the rows hold 2, the picker lists only 1 and 3.
        Set<Long> added = view.getModel().getEntryEntity(ENTRY).stream().map(row -> row.getLong("rpttpl.id")).collect(Collectors.toSet());
        List<Long> tplIds = queryTemplates(view.getModel()).stream().map(tpl -> tpl.getLong("id")).filter(id -> !added.contains(id))
                .collect(Collectors.toList());
        ListShowParameter parameter = ShowFormHelper.createShowListForm("soehrr_rpttpl", true);
        parameter.setFormId("bos_listf7");
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", tplIds));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "addreport"));
        view.showForm(parameter);
    }

    /**
     * 周期采集任务添加报表：另按周期类型过滤（见 queryTemplates）
     */
    public void openAddReportF7FormCyc(IFormPlugin plugin, IFormView view) {
        openAddReportF7(plugin, view);
    }

    public void addReportCloseCallBackHandler(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows != null) {
            // One new row is appended for each selected key. Existing rows stay as they are.
            addFillObjRows(view, Arrays.asList(rows.getPrimaryKeyValues()));
        }
    }

    public void openBatchSetting(IFormPlugin plugin, IFormView view) {
        openBatchSettingForm(plugin, view, "batchsetting");
    }

    public void openReportUnit(IFormPlugin plugin, IFormView view) {
        openBatchSettingForm(plugin, view, "reportUnit");
    }

    /**
     * 批量设置弹窗：选中行期间类型相同时带入期间类型，否则所属期、数据日期不可设置
     */
    private void openBatchSettingForm(IFormPlugin plugin, IFormView view, String actionId) {
        IDataModel model = view.getModel();
        int[] rows = ((EntryGrid) view.getControl(ENTRY)).getSelectRows();
        // The set holds one entry for each distinct period type among the selected rows.
        Set<Long> periodTypes = Arrays.stream(rows).mapToObj(row -> model.getEntryEntity(ENTRY).get(row).getLong("periodtype.id"))
                .collect(Collectors.toSet());
        // Selected types {7, 7} give true with period type 7. {7, 0} gives false because 0 means
        // no period type. Selecting no rows leaves the set empty and gives false.
        boolean samePeriod = periodTypes.size() == 1 && !periodTypes.contains(0L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_batchsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("samePeriod", String.valueOf(samePeriod));
        if (samePeriod) {
            parameter.setCustomParam("periodtype", periodTypes.iterator().next());
        }
        DynamicObject reportClassify = (DynamicObject) model.getValue("reportclassify");
        // The form also receives whether the classification reports by period and the header year,
        // so it can offer matching periods.
        parameter.setCustomParam("iscycrpt", reportClassify != null && reportClassify.getBoolean("iscycrpt"));
        parameter.setCustomParam("year", model.getValue("year"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    public void batchTaskSettingCallBackHandler(ClosedCallBackEvent event, IFormView view) {
        batchSetting(event, view);
    }

    public void batchReportUnitSettingHandler(ClosedCallBackEvent event, IFormView view) {
        batchSetting(event, view);
    }

    /**
     * 批量设置结果写入选中的填报对象行，未设置的项不改
     */
    @SuppressWarnings("unchecked")
    private void batchSetting(ClosedCallBackEvent event, IFormView view) {
        Map<String, Object> data = (Map<String, Object>) event.getReturnData();
        // Null return data means the form closed without values, and nothing changes.
        if (data == null) {
            return;
        }
        for (int row : ((EntryGrid) view.getControl(ENTRY)).getSelectRows()) {
            for (String[] field : BATCH_FIELDS) {
                // An empty value leaves that field unchanged. For example, returning only
                // belongperiod updates just belongperiod on each selected row.
                if (!HRObjectUtils.isEmpty(data.get(field[0]))) {
                    view.getModel().setValue(field[1], data.get(field[0]), row);
                }
            }
        }
    }

    public FieldTip getFieldTip(String message, String fieldKey, boolean filled) {
        return new FieldTip(fieldKey, message, filled);
    }

    /**
     * 全部填报对象的填报单位，同步到表头执行单位（exeunits）
     */
    public Set<Long> filterFillUnit(IDataModel model) {
        // The insertion-ordered set removes duplicates and keeps first-seen order. Rows with units
        // [1, 2] and [2, 3] give exeunits [1, 2, 3].
        Set<Long> fillUnits = new LinkedHashSet<>();
        model.getEntryEntity(ENTRY).forEach(row -> row.getDynamicObjectCollection("fillunits")
                .forEach(unit -> fillUnits.add(unit.getLong("fbasedataid_id"))));
        model.setValue("exeunits", new ArrayList<>(fillUnits));
        return fillUnits;
    }

    /**
     * 发布前：有模板尚无已审核版本时先确认（按当前编辑版本发布），确认后（is_confirm）放行
     */
    public void fillTaskPublishHandle(Long fillTaskId, IFormView view, BeforeDoOperationEventArgs args) {
        // Once the page cache holds "1" under is_confirm, the check is skipped and the operation
        // goes ahead.
        if ("1".equals(view.getPageCache().get("is_confirm"))) {
            return;
        }
        // In a list, the first selected task is loaded from the database. In a form, the in-memory
        // entity is used, including edits not yet saved.
        DynamicObject collectTask = view instanceof IListView
                ? COLLECT_TASK_HELPER.loadSingle(args.getListSelectedData().get(0).getPrimaryKeyValue()) : view.getModel().getDataEntity(true);
        // A template counts as unaudited when getNewVersionEntry returns null. Each template
        // number is listed once even if it appears on several rows.
        List<String> unaudited = collectTask.getDynamicObjectCollection(ENTRY).stream().map(row -> row.getDynamicObject("rpttpl"))
                .filter(tpl -> tpl != null && RptTplService.getInstance().getNewVersionEntry(tpl) == null)
                .map(tpl -> tpl.getString("number")).distinct().collect(Collectors.toList());
        if (unaudited.isEmpty()) {
            return;
        }
        if (fillTaskId != null) {
            // The id is kept in the page cache so it is still there when the confirmation is
            // answered.
            view.getPageCache().put("fillTaskId", String.valueOf(fillTaskId));
        }
        // The current operation is always cancelled here. The message joins the template numbers
        // with "、" and reports the answer under "collectTaskForm".
        args.setCancel(true);
        view.showConfirm(ResManager.loadKDString("报表模板%s没有已审核的版本，将按当前编辑的版本发布，是否继续？", "CollectTaskFormService_0",
                "sihc-soehrr-business", String.join("、", unaudited)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("collectTaskForm"));
    }

    /**
     * 按报表分类（及报表类型、仅大表明细）重建填报对象
     */
    public void fillTaskSetting(DynamicObject reportClassify, IFormView view, String source) {
        if (reportClassify == null) {
            return;
        }
        // Rows are appended, not replaced. Callers that rebuild the entry delete the old rows
        // first.
        addFillObjRows(view, queryTemplates(view.getModel()).stream().map(tpl -> tpl.getPkValue()).collect(Collectors.toList()));
        if ("reportclassify".equals(source)) {
            // Only a classification change recalculates visibility. For example, types {DETAIL}
            // hide reporttype and show islarge, and two types show both fields.
            Set<String> types = Arrays.stream(RPT_TPL_QUERY_SERVICE.queryRptTplByClass(reportClassify.getLong("id"), orgId(view.getModel())))
                    .map(tpl -> tpl.getString("rpttype")).collect(Collectors.toSet());
            view.setVisible(types.size() > 1, "reporttype");
            view.setVisible(types.contains(RptTypeEnum.DETAIL.getType()) || types.size() > 1, "islarge");
        }
    }

    /**
     * 报表分类下、按报表类型与“仅显示大表明细”（周期采集任务另按周期类型）过滤的可用模板，按编码排序
     */
    private List<DynamicObject> queryTemplates(IDataModel model) {
        DynamicObject reportClassify = (DynamicObject) model.getValue("reportclassify");
        String reportType = (String) model.getValue("reporttype");
        // Both reporttype and islarge must already be in the model, because islarge is unboxed
        // directly.
        boolean isLarge = (Boolean) model.getValue("islarge");
        // Only entities with a cycperiodtype field filter by it. For other entities the cycle
        // filter lets every template through.
        boolean isCyc = model.getDataEntity().containsProperty("cycperiodtype");
        long cycPeriodTypeId = model.getDataEntity().getLong("cycperiodtype.id");
        return Arrays.stream(RPT_TPL_QUERY_SERVICE.queryRptTplByClass(reportClassify.getLong("id"), orgId(model)))
                .filter(tpl -> HRStringUtils.isEmpty(reportType) || reportType.equals(tpl.getString("rpttype")))
                .filter(tpl -> !isLarge || RptTypeEnum.DETAIL.getType().equals(tpl.getString("rpttype")))
                .filter(tpl -> !isCyc || tpl.getLong("periodtype.id") == cycPeriodTypeId)
                .sorted(Comparator.comparing(tpl -> tpl.getString("number"))).collect(Collectors.toList());
    }

    /**
     * 可用模板的组织：录入组织，周期采集方案（无录入组织）为其分配单位
     */
    private static long orgId(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        // Entities without an org field use the distribution unit as the organisation.
        return dataEntity.getLong(dataEntity.containsProperty("org") ? "org.id" : "disunit.id");
    }

    /**
     * 每个模板一行填报对象，填报单位为配置的执行单位
     */
    private void addFillObjRows(IFormView view, List<Object> tplIds) {
        IDataModel model = view.getModel();
        // The configured execution units are fetched once and shared by every new row.
        List<DynamicObject> exeUnits = getCofigExeUnit(view);
        for (Object tplId : tplIds) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("rpttpl", tplId, row);
            // The period type is read from the template just set on the row, so each row takes its
            // template's period type.
            DynamicObject periodType = model.getEntryEntity(ENTRY).get(row).getDynamicObject("rpttpl").getDynamicObject("periodtype");
            model.setValue("periodtype", periodType, row);
            setFillUnits(model.getEntryEntity(ENTRY).get(row), exeUnits);
        }
        // After the rows are refreshed on screen, exeunits is recalculated from all rows.
        view.updateView(ENTRY);
        filterFillUnit(model);
    }

    private static void setFillUnits(DynamicObject fillObj, List<DynamicObject> units) {
        DynamicObjectCollection fillUnits = fillObj.getDynamicObjectCollection("fillunits");
        // Clearing first means the row ends up holding exactly the given units, with nothing kept
        // from before.
        fillUnits.clear();
        units.forEach(unit -> fillUnits.addNew().set("fbasedataid", unit));
    }

    /**
     * 填报单位方案中按报表分类配置、属于分配单位（含下级）的执行单位
     */
    public List<DynamicObject> getCofigExeUnit(IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        DynamicObject disUnit = (DynamicObject) view.getModel().getValue("disunit");
        Map<Long, DynamicObject> units = new LinkedHashMap<>();
        // Without a classification or a distribution unit there is nothing to match, and an empty
        // list is returned.
        if (reportClassify == null || disUnit == null) {
            return new ArrayList<>();
        }
        // Plans whose reportclassify multi-value field includes the current classification are
        // queried, loading only each plan row's exeunit.
        for (DynamicObject plan : FILL_UNIT_PLAN_HELPER.query("entryentity.exeunit", new QFilter("reportclassify.fbasedataid.id", "=", reportClassify.getPkValue()).toArray())) {
            for (DynamicObject planRow : plan.getDynamicObjectCollection("entryentity")) {
                DynamicObject exeUnit = planRow.getDynamicObject("exeunit");
                // putIfAbsent keeps the first row for each unit id, so a unit listed in several
                // plans appears once. The distribution unit itself also passes, because isUnder
                // counts the organisation itself.
                if (exeUnit != null && isUnder(exeUnit, disUnit.getLong("id"))) {
                    units.putIfAbsent(exeUnit.getLong("id"), exeUnit);
                }
            }
        }
        return new ArrayList<>(units.values());
    }

    /**
     * 周期采集任务等其他单据同样按表单的报表分类与分配单位取
     */
    public List<DynamicObject> getConfigExeUnit(IFormView view, String entityNumber) {
        // Delegates to getCofigExeUnit, so every entity number gets the same rule.
        return getCofigExeUnit(view);
    }

    /**
     * 当前用户主任职的任职经历（company 为所在公司），无则为 null
     */
    public DynamicObject getCompanyByCurrentUserId() {
        // Finds the current user's primary position record.
        return EMP_POS_ORG_REL_HELPER.loadDynamicObject(new QFilter("person.user", "=", RequestContext.get().getCurrUserId())
                .and("isprimary", "=", Boolean.TRUE));
    }

    private static boolean isUnder(DynamicObject org, long parentId) {
        // Walks up the parent chain from org itself. With A under B under C, isUnder(A, id of C)
        // is true, and isUnder(C, id of A) is false.
        for (DynamicObject item = org; item != null; item = item.getDynamicObject("parent")) {
            if (item.getLong("id") == parentId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据开始日期晚于截止日期时提示并清空刚修改的日期
     */
    public void modifyTime(String field, int row, IFormView view) {
        Date start = (Date) view.getModel().getValue("datastarttime", row);
        Date end = (Date) view.getModel().getValue("dataendtime", row);
        // Equal dates pass. Only a start date after the end date triggers the tip.
        if (start != null && end != null && start.after(end)) {
            view.showTipNotification(ResManager.loadKDString("“数据截止日期”应晚于或等于“数据开始日期”。", "CollectTaskFormService_1", "sihc-soehrr-business"));
            // The field the caller names, the one just edited, is cleared, and the other date is
            // kept.
            view.getModel().setValue(field, null, row);
        }
    }

    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // Visibility is refreshed before the cancel check, so it follows the restored value as
        // well.
        setFieldVisable(view);
        if (isCancelled(view)) {
            return;
        }
        DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
        // When there was no old value or no rows, there is nothing to lose, so the rows are
        // cleared and rebuilt at once without asking.
        if (oldValue != null && !view.getModel().getEntryEntity(ENTRY).isEmpty()) {
            view.getPageCache().put("oldClass", String.valueOf(oldValue.getPkValue()));
            confirmChange(view, plugin, "changeReportClass", ResManager.loadKDString("报表分类", "CollectTaskFormService_3", "sihc-soehrr-business"));
        } else {
            view.getModel().deleteEntryData(ENTRY);
            fillTaskSetting((DynamicObject) args.getChangeSet()[0].getNewValue(), view, "reportclassify");
        }
    }

    public void reportClassifyChangeHandlerDealFastFill(IFormView view) {
        if (!setFastAutoFillVisible(view)) {
            // When fast fill is hidden for the new classification, it is also switched off.
            view.getModel().setValue("isfastautofill", Boolean.FALSE);
        }
    }

    public void belongPeriodChangeHandler(PropertyChangedArgs args, int row, IFormView view) {
        setPeriodDates(view.getModel(), row, (DynamicObject) args.getChangeSet()[0].getNewValue());
    }

    public void yearChangeHandler(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        for (int row = 0; row < rows.size(); row++) {
            // Every row is recalculated for the new year. Rows without a period are skipped by
            // setPeriodDates.
            setPeriodDates(view.getModel(), row, rows.get(row).getDynamicObject("belongperiod"));
        }
    }

    /**
     * 所属期的起止日期换成所属年度（未选年度时为当年）作为数据日期
     */
    private void setPeriodDates(IDataModel model, int row, DynamicObject period) {
        if (period == null) {
            return;
        }
        String year = (String) model.getValue("year");
        // The year combo stores its value as a string, so it is parsed here. An empty year falls
        // back to the current year.
        int yearValue = HRStringUtils.isEmpty(year) ? LocalDate.now().getYear() : Integer.parseInt(year);
        // 先清空截止日期，新开始日期不与原截止日期比较
        model.setValue("dataendtime", null, row);
        model.setValue("datastarttime", replaceYear(period.getDate("startdate"), yearValue), row);
        model.setValue("dataendtime", replaceYear(period.getDate("enddate"), yearValue), row);
    }

    public void disUnitChangeHanlder(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        if (isCancelled(view)) {
            return;
        }
        DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
        // This only asks for confirmation. With no old value or no rows, the entry is left
        // unchanged here.
        if (oldValue != null && !view.getModel().getEntryEntity(ENTRY).isEmpty()) {
            view.getPageCache().put("oldUnit", String.valueOf(oldValue.getPkValue()));
            confirmChange(view, plugin, "changeDisUnit", ResManager.loadKDString("分配单位", "CollectTaskFormService_4", "sihc-soehrr-business"));
        }
    }

    /**
     * 结束时间早于开始时间时清空
     */
    public void endTimeChangeHandler(PropertyChangedArgs args, IFormView view) {
        Date endTime = (Date) args.getChangeSet()[0].getNewValue();
        Date startTime = (Date) view.getModel().getValue("starttime");
        // A null end or start time is left as it is.
        if (endTime != null && startTime != null && endTime.before(startTime)) {
            view.getModel().setValue("endtime", null);
        }
    }

    public void reportTypeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        if (isCancelled(view) || isInherited(view)) {
            return;
        }
        Object oldValue = args.getChangeSet()[0].getOldValue();
        // The old type is kept as a string (null when none) so it can be restored if the change is
        // cancelled.
        view.getPageCache().put("oldReportType", oldValue == null ? null : oldValue.toString());
        if (!view.getModel().getEntryEntity(ENTRY).isEmpty()) {
            confirmChange(view, plugin, "changeReportType", ResManager.loadKDString("收集汇总表类型", "CollectTaskFormService_5", "sihc-soehrr-business"));
        } else if (args.getChangeSet()[0].getNewValue() != null) {
            fillTaskSetting((DynamicObject) view.getModel().getValue("reportclassify"), view, "reporttype");
        }
    }

    /**
     * oldLargeDetil 记修改后的值，取消时还原为其反值
     */
    public void isLargeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // The change is ignored while "reportclasschange" is in the page cache, and also after a
        // cancel or for an inherited task.
        if (view.getPageCache().get("reportclasschange") != null || isCancelled(view) || isInherited(view)) {
            return;
        }
        view.getPageCache().put("oldLargeDetil", String.valueOf(args.getChangeSet()[0].getNewValue()));
        if (!view.getModel().getEntryEntity(ENTRY).isEmpty()) {
            confirmChange(view, plugin, "changeLarge", ResManager.loadKDString("仅显示大表明细", "CollectTaskFormService_6", "sihc-soehrr-business"));
        } else {
            // Passing "reportclassify" as the source also recalculates the visibility of
            // reporttype and islarge.
            fillTaskSetting((DynamicObject) view.getModel().getValue("reportclassify"), view, "reportclassify");
        }
    }

    /**
     * 取消修改时插件还原旧值并置 flag，还原引起的值变化不再处理
     */
    private static boolean isCancelled(IFormView view) {
        return isCancelled(view, "flag");
    }

    public static boolean isCancelled(IFormView view, String flag) {
        IPageCache pageCache = view.getPageCache();
        // The flag is removed on read, so it suppresses only one change event.
        if ("cancel".equals(pageCache.get(flag))) {
            pageCache.remove(flag);
            return true;
        }
        return false;
    }

    /**
     * 下发的采集任务继承上级采集任务的报表类型与大表明细，不重建填报对象
     */
    private static boolean isInherited(IFormView view) {
        return view.getFormShowParameter().getCustomParam("filltask") != null;
    }

    public static void confirmChange(IFormView view, IFormPlugin plugin, String callBackId, String fieldName) {
        // The answer is reported to the plugin under callBackId, which tells it which field's
        // change to apply or undo.
        view.showConfirm(ResManager.loadKDString("修改“%s”将重新设置填报对象，是否继续？", "CollectTaskFormService_2", "sihc-soehrr-business", fieldName),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * 下发采集任务：带入上级采集任务的报表分类、年度，以及含该填报单位的填报对象
     */
    public void setTaskIssueValue(IDataModel model, DynamicObject parentCollectTask, DynamicObject fillTask) {
        // The full data entity is edited directly, and the values are not set through the model.
        DynamicObject dataEntity = model.getDataEntity(true);
        dataEntity.set("name", fillTask.getString("name"));
        dataEntity.set("reportclassify", parentCollectTask.getDynamicObject("reportclassify"));
        dataEntity.set("year", parentCollectTask.getString("year"));
        long exeUnitId = fillTask.getLong("exeunit.id");
        for (DynamicObject parentRow : parentCollectTask.getDynamicObjectCollection(ENTRY)) {
            // Only parent rows whose fill units include the fill task's execution unit are copied.
            // For example, with exeunit 5, a parent row with units [3, 5] is copied and one with
            // [3] is not. The fill units are not copied.
            if (parentRow.getDynamicObjectCollection("fillunits").stream().anyMatch(unit -> unit.getLong("fbasedataid_id") == exeUnitId)) {
                DynamicObject row = dataEntity.getDynamicObjectCollection(ENTRY).addNew();
                for (String field : new String[]{"rpttpl", "periodtype", "belongperiod", "datastarttime", "dataendtime"}) {
                    row.set(field, parentRow.get(field));
                }
            }
        }
    }

    /**
     * 开始时间不早于给定时间与今天中较晚者
     */
    public Date getMinDate(Date date, String type) {
        Date today = HRDateTimeUtils.getNowDate();
        // For "start", a null or past date becomes today. Any other type returns the date
        // unchanged, including null.
        return "start".equals(type) && (date == null || date.before(today)) ? today : date;
    }

    public boolean isShowFastFill(long reportClassifyId) {
        DynamicObject reportClassify = QuickFillConfigQueryService.getQuickFillConfigByReportClass(reportClassifyId);
        // Fast fill shows only when a quick fill configuration exists for the classification and
        // its issysgetdata is true.
        return reportClassify != null && reportClassify.getBoolean("issysgetdata");
    }

    /**
     * 下发的采集任务（已生成主键）带上上级采集任务（填报任务所属）的附件
     */
    public void bindParentAttachment(IFormView view, DynamicObject fillTask) {
        // The attachments are read from the collect task whose id is the fill task's "solution"
        // value. They are uploaded only when there are some.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("soehrr_collecttask", fillTask.getLong("solution"), "attachmentpanelap");
        if (!attachments.isEmpty()) {
            AttachmentServiceHelper.upload("soehrr_collecttask", view.getModel().getValue("id"), "attachmentpanelap", attachments);
        }
    }

    /**
     * 下发采集任务的默认值：分配单位为填报任务的执行单位，起止时间在填报任务之内，来源为下发
     */
    public void setHatchSolutionValue(DynamicObject fillTask, IFormView view, Date parentStartTime) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        dataEntity.set("disunit", fillTask.getDynamicObject("exeunit"));
        // The start time is the parent start or today, whichever is later, through getMinDate. The
        // end time is copied from the fill task.
        dataEntity.set("starttime", getMinDate(parentStartTime, "start"));
        dataEntity.set("endtime", fillTask.getDate("endtime"));
        dataEntity.set("tasksource", 1);
    }

    /**
     * 下发采集任务的填报单位：分配单位下级配置的执行单位
     */
    public void taskConfig(Long fillTaskId, IFormView view) {
        long exeUnitId = view.getModel().getDataEntity().getLong("disunit.id");
        // getCofigExeUnit includes the distribution unit itself, so it is removed here and only
        // subordinate units are left.
        List<DynamicObject> units = getCofigExeUnit(view).stream().filter(unit -> unit.getLong("id") != exeUnitId).collect(Collectors.toList());
        // Every row's fill units are replaced by the same list, and exeunits is then recalculated.
        view.getModel().getEntryEntity(ENTRY).forEach(row -> setFillUnits(row, units));
        filterFillUnit(view.getModel());
    }

    /**
     * 保存下发的采集任务前：每个填报对象都要有填报单位
     */
    public void dataVerify(BeforeDoOperationEventArgs args, Long fillTaskId, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        // Saving is blocked when the entry is empty or any row has no fill unit.
        if (rows.isEmpty() || rows.stream().anyMatch(row -> row.getDynamicObjectCollection("fillunits").isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请设置填报对象的“填报单位”。", "CollectTaskFormService_7", "sihc-soehrr-business"));
            args.setCancel(true);
        }
    }

    /**
     * 换成给定年份（2月29日在平年为2月28日）
     */
    public Date replaceYear(Date date, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The year is moved by the difference between the years. For example, a 2020 date moved to
        // 2023 is shifted by 3 years, keeping month, day and time of day.
        calendar.add(Calendar.YEAR, year - calendar.get(Calendar.YEAR));
        return calendar.getTime();
    }
}
