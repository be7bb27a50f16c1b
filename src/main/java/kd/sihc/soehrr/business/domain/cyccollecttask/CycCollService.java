/*
 * Form logic for the periodic collect task (solution) stored in "soehrr_cyccollecttask". The
 * period type chosen on the form gives a cycle enum, which picks the visible date tab, the entry
 * and field prefix for distribution dates, and the date handler. Field-change handlers go through
 * confirmOrApply: it either caches the old value and asks for confirmation, or clears and rebuilds
 * the fill-objects entry at once. The batch dialog returns month and day offsets that
 * batchSetDateHandler applies to each entry row, and setShowEntryToDisDate copies the first row's
 * dates to the header before saving.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.AbstractDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.HalfYearDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.MonthDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.NDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.QuarterDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.YearDateHandler;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;
import kd.sihc.soehrr.formplugin.web.cyclecollecttask.BatchSettingFromPlugin;

/**
 * @description 周期采集任务（方案）服务：填报对象、按周期类型的分发日期分录、批量设置填报日期与变更确认
 */
public class CycCollService extends HRBaseServiceHelper {

    /**
     * Fill-objects entry; it is cleared and rebuilt when the report class, cycle type or
     * large-detail flag changes.
     */
    private static final String ENTRY = "taskfillobjs";

    private static final HRBaseServiceHelper PERIOD_TYPE_HELPER = new HRBaseServiceHelper("soehrr_periodtype");

    private static final RptTplQueryService RPT_TPL_QUERY_SERVICE = new RptTplQueryService();

    private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = new CollectTaskFormService();

    /**
     * The map is immutable. N has no entry because its handler needs the period type id, so
     * getHandlerByPeriodTypeId builds a new one on each call.
     */
    private static final Map<CycleCollectTaskEnum, AbstractDateHandler> DATE_HANDLERS = Map.of(CycleCollectTaskEnum.MONTH, new MonthDateHandler(),
            CycleCollectTaskEnum.QUARTER, new QuarterDateHandler(), CycleCollectTaskEnum.HALFYEAR, new HalfYearDateHandler(),
            CycleCollectTaskEnum.YEAR, new YearDateHandler());

    /**
     * 分发日期：数据开始、数据截止、填报开始、填报截止（分录字段另加周期类型的前缀）
     */
    private static final String[] DATE_FIELDS = {"datastarttimeval", "dataendtimeval", "startdateval", "enddateval"};

    public CycCollService() {
        super("soehrr_cyccollecttask");
    }

    /**
     * 期间类型对应的周期类型，无则为 null
     */
    private static CycleCollectTaskEnum getCycEnum(long periodTypeId) {
        // A period type that no longer exists gives null.
        DynamicObject periodType = PERIOD_TYPE_HELPER.loadSingle(periodTypeId);
        return periodType == null ? null : CycleCollectTaskEnum.getByPeriodTypeNumber(periodType.getString("number"));
    }

    private static CycleCollectTaskEnum getCycEnum(DynamicObject task) {
        return getCycEnum(task.getLong("cycperiodtype.id"));
    }

    /**
     * 其他周期（N）的期间长短由该期间类型的期间定
     */
    public AbstractDateHandler getHandlerByPeriodTypeId(long periodTypeId) {
        CycleCollectTaskEnum cycEnum = getCycEnum(periodTypeId);
        // MONTH, QUARTER, HALFYEAR and YEAR share one handler instance each from DATE_HANDLERS.
        return cycEnum == CycleCollectTaskEnum.N ? new NDateHandler(periodTypeId) : DATE_HANDLERS.get(cycEnum);
    }

    /**
     * 报表分类下有分配单位可用的明细表模板时才显示“仅显示大表明细”，编辑时保留已存的值
     */
    public void isShowIsLarge4EditStatus(IFormView view) {
        // Only visibility changes here; a stored true stays, unlike isShowIsLarge.
        view.setVisible(hasDetailTpl(view), "islarge");
    }

    /**
     * 同上，不显示时取消勾选
     */
    public void isShowIsLarge(IFormView view) {
        boolean visible = hasDetailTpl(view);
        view.setVisible(visible, "islarge");
        // setValue runs only when the value is true, so a false or null value is left untouched.
        if (!visible && Boolean.TRUE.equals(view.getModel().getValue("islarge"))) {
            view.getModel().setValue("islarge", Boolean.FALSE);
        }
    }

    private static boolean hasDetailTpl(IFormView view) {
        DynamicObject reportClassify = (DynamicObject) view.getModel().getValue("reportclassify");
        // Templates are filtered by report class and the task's distribution unit; true as soon as
        // one of them is a detail template.
        return reportClassify != null && Arrays.stream(RPT_TPL_QUERY_SERVICE.queryRptTplByClass(reportClassify.getLong("id"),
                view.getModel().getDataEntity().getLong("disunit.id"))).anyMatch(tpl -> RptTypeEnum.DETAIL.getType().equals(tpl.getString("rpttype")));
    }

    public void initDistributeDateEntry(IFormView view) {
        initDistributeDateEntryByProperChange(view, view.getModel().getDataEntity().getLong("cycperiodtype.id"));
    }

    /**
     * 只显示该周期类型的分发日期页签；其分录为空或是另一期间类型的期间时，按该期间类型的期间重建，数据日期取当年
     */
    public void initDistributeDateEntryByProperChange(IFormView view, long cycPeriodTypeId) {
        CycleCollectTaskEnum cycEnum = getCycEnum(cycPeriodTypeId);
        // Hides every tab but this cycle's; with no cycle type, all tabs stay hidden and nothing
        // else happens.
        view.setVisible(false, Arrays.stream(CycleCollectTaskEnum.values()).filter(value -> value != cycEnum)
                .map(CycleCollectTaskEnum::getTab).toArray(String[]::new));
        if (cycEnum == null) {
            return;
        }
        view.setVisible(true, cycEnum.getTab());
        ((Tab) view.getControl("tabap")).activeTab(cycEnum.getTab());
        String prefix = cycEnum.getFieldPrefix();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(cycEnum.getEntryName());
        if (!rows.isEmpty()) {
            // Only the first row's period type is checked; if it matches, the existing rows and
            // their dates are kept.
            if (rows.get(0).getLong(prefix + "period.periodtype.id") == cycPeriodTypeId) {
                return;
            }
            // Rows from another period type are deleted, and the entry is read again so the new
            // rows go into the cleared collection.
            view.getModel().deleteEntryData(cycEnum.getEntryName());
            rows = view.getModel().getEntryEntity(cycEnum.getEntryName());
        }
        // The current year comes from the server clock when the entry is built.
        int year = LocalDate.now().getYear();
        // One row per period of this type, ordered by start date. The data dates go through
        // replaceYear with the current year; fill dates are left unset.
        for (DynamicObject period : BusinessDataServiceHelper.load("soehrr_period", "id,startdate,enddate,periodtype",
                new QFilter("periodtype", "=", cycPeriodTypeId).toArray(), "startdate")) {
            DynamicObject row = rows.addNew();
            row.set(prefix + "period", period);
            row.set(prefix + "datastarttimeval", COLLECT_TASK_FORM_SERVICE.replaceYear(period.getDate("startdate"), year));
            row.set(prefix + "dataendtimeval", COLLECT_TASK_FORM_SERVICE.replaceYear(period.getDate("enddate"), year));
        }
        // The entry control is refreshed after rows were added directly to the collection.
        view.updateView(cycEnum.getEntryName());
    }

    /**
     * 启用、保存并启用仅对未启用的方案显示
     */
    public void showDisAndEnable(IFormView view) {
        // An enable value of "1" hides both buttons; any other value, null included, shows them.
        view.setVisible(!"1".equals(view.getModel().getValue("enable")), "bar_enable", "bar_enablesave");
    }

    /**
     * 批量设置填报日期弹窗：期间类型、是否快速填报，以当前周期分录首行的数据日期为示例；无周期类型或其分录为空时无需设置
     */
    public void openBatchSetDateEntry(IFormPlugin plugin, IFormView view) {
        DynamicObject task = view.getModel().getDataEntity();
        CycleCollectTaskEnum cycEnum = getCycEnum(task);
        if (cycEnum == null || task.getDynamicObjectCollection(cycEnum.getEntryName()).isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("暂无需设置的数据。", "CycCollService_3", "sihc-soehrr-business"));
            return;
        }
        DynamicObject example = task.getDynamicObjectCollection(cycEnum.getEntryName()).get(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_cycbatchsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("periodtype", task.getLong("cycperiodtype.id"));
        parameter.setCustomParam("isfastautofill", task.getBoolean("isfastautofill"));
        // The first row's data dates, formatted as yyyy-MM-dd, are the dialog's example.
        parameter.setCustomParam("realStartDataTime", format.format(example.getDate(cycEnum.getFieldPrefix() + "datastarttimeval")));
        parameter.setCustomParam("realEndDataTime", format.format(example.getDate(cycEnum.getFieldPrefix() + "dataendtimeval")));
        // The close event carries the id "batchsettingdate", which tells the plugin to pass it to
        // batchSetDateHandler.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "batchsettingdate"));
        view.showForm(parameter);
    }

    /**
     * 批量设置结果：当前周期分录每行的填报开始、截止日期，以该行的数据截止（0）或数据开始日期为基准
     */
    @SuppressWarnings("unchecked")
    public void batchSetDateHandler(ClosedCallBackEvent event, IFormView view) {
        Map<String, Object> data = (Map<String, Object>) event.getReturnData();
        // A dialog closed without return data changes nothing.
        if (data == null) {
            return;
        }
        CycleCollectTaskEnum cycEnum = getCycEnum(view.getModel().getDataEntity());
        String prefix = cycEnum.getFieldPrefix();
        BatchSettingFromPlugin batchSetting = new BatchSettingFromPlugin();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(cycEnum.getEntryName());
        for (int row = 0; row < rows.size(); row++) {
            for (String bound : new String[]{"start", "end"}) {
                // For each bound, a date choice of 0 uses the row's data end date as base, any
                // other value its data start date. Example: startdate=0, startmonth=1, startday=5
                // calls calFillDate(data end, 1, 5) for the fill start.
                Date base = rows.get(row).getDate(prefix + (intValue(data, bound + "date") == 0 ? "dataendtimeval" : "datastarttimeval"));
                view.getModel().setValue(prefix + bound + "dateval",
                        batchSetting.calFillDate(base, intValue(data, bound + "month"), intValue(data, bound + "day")), row);
            }
        }
    }

    private static int intValue(Map<String, Object> data, String key) {
        // A missing key or a non-number value throws; fractions are truncated.
        return ((Number) data.get(key)).intValue();
    }

    /**
     * 保存前：当前周期分录首行（示例）的分发日期赋给表头
     */
    public void setShowEntryToDisDate(DynamicObject task) {
        CycleCollectTaskEnum cycEnum = getCycEnum(task);
        DynamicObjectCollection rows = cycEnum == null ? null : task.getDynamicObjectCollection(cycEnum.getEntryName());
        for (String field : DATE_FIELDS) {
            // Each header field gets the first row's prefixed value (e.g. prefix + "enddateval"),
            // or null when there is no cycle type or no rows.
            task.set(field, rows == null || rows.isEmpty() ? null : rows.get(0).get(cycEnum.getFieldPrefix() + field));
        }
    }

    /**
     * 按报表分类、周期类型与“仅显示大表明细”重建填报对象
     */
    public void setDefaultRptTpl(DynamicObject reportClassify, IFormView view) {
        COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportClassify, view, null);
    }

    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // Visibility and the fast auto-fill value are refreshed only after a direct rebuild; when
        // confirmation is pending, nothing else happens here.
        if (confirmOrApply(view, plugin, "flag", "oldClass", oldId(args), "changeReportClass",
                ResManager.loadKDString("报表分类", "CycCollService_0", "sihc-soehrr-business"))) {
            isShowIsLarge(view);
            view.getModel().setValue("isfastautofill", COLLECT_TASK_FORM_SERVICE.setFastAutoFillVisible(view));
        }
    }

    public void reportPeriodChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        if (confirmOrApply(view, plugin, "flag_cycperiodtype", "oldcycperiodtype", oldId(args), "changeperiodtype",
                ResManager.loadKDString("周期类型", "CycCollService_1", "sihc-soehrr-business"))) {
            isShowIsLarge(view);
        }
    }

    /**
     * oldLargeDetil 记修改后的值，取消时还原为其反值
     */
    public void isLargeChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        // String.valueOf never gives null, so a non-empty fill-objects entry always leads to
        // confirmation for this field.
        confirmOrApply(view, plugin, "flag_islarge", "oldLargeDetil", String.valueOf(args.getChangeSet()[0].getNewValue()), "changeLarge",
                ResManager.loadKDString("仅显示大表明细", "CycCollService_2", "sihc-soehrr-business"));
    }

    private static String oldId(PropertyChangedArgs args) {
        DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
        // An old value that was empty gives null, which skips confirmation and rebuilds directly.
        return oldValue == null ? null : String.valueOf(oldValue.getPkValue());
    }

    /**
     * 取消修改引起的变化不处理；已有填报对象且有旧值时记下（cacheKey）并确认，否则直接重建填报对象
     *
     * @return 是否已直接重建
     */
    private boolean confirmOrApply(IFormView view, IFormPlugin plugin, String flag, String cacheKey, String cacheValue,
            String callBackId, String fieldName) {
        // Changes caused by restoring a cancelled value, marked by flag, are ignored.
        if (CollectTaskFormService.isCancelled(view, flag)) {
            return false;
        }
        // Confirmation is asked only when there was an old value and fill objects already exist,
        // since only then would a rebuild discard rows.
        if (cacheValue != null && !view.getModel().getEntryEntity(ENTRY).isEmpty()) {
            view.getPageCache().put(cacheKey, cacheValue);
            CollectTaskFormService.confirmChange(view, plugin, callBackId, fieldName);
            return false;
        }
        // The entry is cleared first so the rebuild from the current report class starts from an
        // empty list.
        view.getModel().deleteEntryData(ENTRY);
        setDefaultRptTpl((DynamicObject) view.getModel().getValue("reportclassify"), view);
        return true;
    }

    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent event, IFormView view) {
        COLLECT_TASK_FORM_SERVICE.fillUnitsCloseCallBackHandler(event, view);
    }

    public void addReportCloseCallBackHandler(ClosedCallBackEvent event, IFormView view) {
        COLLECT_TASK_FORM_SERVICE.addReportCloseCallBackHandler(event, view);
    }
}
