/*
 * Drives a talent detail report that is opened as a child of another view. When data is bound, it
 * sets up a filter grid from the person query object named in the show parameters. It then
 * restores the date, admin org, report plan and grid condition last saved for the fill task and
 * data strategy; if none were saved, it takes defaults from the fill task, its collect solution
 * and the data strategy. Before each query it turns the current inputs into strings, saves them as
 * the new last-used filter record and passes an MtDetailConfig to the query through custom
 * parameters. It also writes the query count and the chosen report id into the parent view.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soebs.business.domain.roster.ReportPlanDomainService;
import kd.sihc.soebs.common.enums.ReportTypeEnum;
import kd.sihc.soebs.common.util.SihcFilterGridUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.MaintainDetailServiceFactory;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.ReportQueryFilterInfo;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

/**
 * 人才明细报表查询插件
 */
public class GetTalentDetailReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the clickable control that opens the report plan configuration form; it is registered
     * in registerListener and matched in beforeClick.
     */
    String KEY_REPORT_EDIT  = "reportvectorap";
    private static final String OP_TYPE = "op_type";
    /**
     * Form id of the report plan configuration page that beforeClick opens in a drawer.
     */
    String KEY_REPORTPLANCONFIG="soebs_reportplanconfig";



    @Override
    public void registerListener( EventObject eventObject){
        super.registerListener(eventObject);
        // Without this registration, beforeClick would never receive clicks from the edit control.
        this.addClickListeners(KEY_REPORT_EDIT);
        BasedataEdit report = this.getControl("report");
        // The plugin itself listens to the report field, so beforeF7Select can narrow which plans
        // the lookup list shows.
        report.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        /**
         * 报表方案过滤：按报表类型和数据策略过滤
         */
        if (HRStringUtils.equals(fieldKey,"report")) {
            // Only the report field is narrowed. The added QFilter joins any filters the list
            // already has, limiting plans to the rapid-access report type under the data strategy
            // of the current view.
            Long dataStrategyId = MaintainTalentDetailViewCommon.getDataStrategyId(getView());
            filters.add(ReportPlanDomainService.getPlanFilter(ReportTypeEnum.REPORTRAPIDACCESS.getType(),dataStrategyId));

        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key,KEY_REPORT_EDIT)){
            // Cancelling stops the click's default handling, because the configuration form opened
            // below takes its place.
            evt.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            DynamicObject report = (DynamicObject) this.getView().getModel().getValue("report");
            MaintainTalentDetailViewCommon.getReportClassifyId(getView());
            //reportClassifyId 参数传入的是数据策略id
            Long dataStrategyId = MaintainTalentDetailViewCommon.getDataStrategyId(getView());
            showParameter.setCustomParam("reportClassifyId",dataStrategyId);
            // With no plan selected, the default plan for this type and strategy is passed
            // instead. If there is no default plan either, no "id" parameter is set at all.
            if (null==report) {
                DynamicObject defaultPlan = ReportPlanDomainService.getDefaultPlan(ReportTypeEnum.REPORTRAPIDACCESS.getType(), dataStrategyId);
                if (Objects.nonNull(defaultPlan)){
                    showParameter.setCustomParam("id",defaultPlan.get("id"));
                }
            }else{
                showParameter.setCustomParam("id",report.get("id"));
            }
            //设置参数
            String queryPage = MaintainTalentDetailViewCommon.getPersonQueryObj(getView());
            showParameter.setCustomParam("queryPage", queryPage);
            showParameter.setCustomParam("op_type", "modify");
            showParameter.setCustomParam("type", ReportTypeEnum.REPORTRAPIDACCESS.getType());
            showParameter.setFormId(KEY_REPORTPLANCONFIG);
            // The form opens as a page drawer, 1050px wide and full height, floating from the
            // right centre with no placeholder.
            showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            showParameter.getOpenStyle().setPlaceholder(false);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1050px");
            styleCss.setHeight("100%");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 初始化筛选控件和筛选栏字段
     */
    private void initFilter(){
        // Runs from afterBindData, after beforeBindData has already bound this grid to its entity
        // and set its filter fields; here the display fields and values are added.
        FilterGrid filterGrid = this.getControl("filtergridap");
        String personQueryObj = MaintainTalentDetailViewCommon.getPersonQueryObj(this.getView().getFormShowParameter());
        ReportMataCommon.setDisplayFields(personQueryObj, filterGrid);
        //初始化上次查询的筛选条件
        Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(getView());
        // The saved filter record is looked up by fill task id and data strategy id. beforeQuery
        // writes this record, so once a query has run, later openings take this first branch
        // instead of the defaults.
        DynamicObject reportFilterDO = new MtDetailReportFilterService().queryByFillTaskId(fillTaskId, MaintainTalentDetailViewCommon.getDataStrategyId(getView()));
        if (reportFilterDO != null) {
            String commonFilterStr = reportFilterDO.getString("commonfilter_tag");
            if (HRStringUtils.isNotEmpty(commonFilterStr)){
                // If conversion yields null, the grid keeps its current condition.
                FilterCondition filterCondition = SihcFilterGridUtils.convertStringToFilterCondition(commonFilterStr);
                if (filterCondition != null) {
                    filterGrid.SetValue(filterCondition);
                }
            }
            String queryFilter = reportFilterDO.getString("queryfilter_tag");
            if (HRStringUtils.isNotEmpty(queryFilter)) {
                //赋值查询栏的字段值
                ReportQueryFilterInfo filterInfo = ReportQueryFilterInfo.convertToObj(queryFilter);
                // These three values mirror what beforeQuery packed from the model, so the date,
                // admin org and report plan come back exactly as they were last queried.
                getModel().setValue("date", filterInfo.getQueryDate());
                getModel().setValue("adminorg", filterInfo.getAdminOrgId());
                getModel().setValue("report", filterInfo.getReportPlanId());
            }
        } else {
            //从任务新增数据信息
            FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
            // With no saved record, defaults come from the fill task. Its "solution" value is then
            // used as the id for the collect task lookup.
            DynamicObject fillTaskDO = fillTaskQueryService.queryFillTask(fillTaskId);
            long solutionId = fillTaskDO.getLong("solution");
            CollectTaskService collectTaskService = CollectTaskService.ins();
            // 查询日期取采集方案填报对象列表中第一行的截止日期
            DynamicObject collectTaskDO = collectTaskService.queryOne(solutionId);
            DynamicObjectCollection taskFillObjs = collectTaskDO.getDynamicObjectCollection("taskfillobjs");
            if(CollectionUtils.isEmpty(taskFillObjs)){
                Objects.requireNonNull(taskFillObjs);
            }
            // Only the first row of taskfillobjs is read, so the collection must hold at least one
            // row.
            Date endTime = taskFillObjs.get(0).getDate("dataendtime");
            getModel().setValue("date",endTime);
            //行政组织取填报任务的执行单元
            long exeUnitId = fillTaskDO.getLong("exeunit.id");
            // The admin org defaults to the fill task's execution unit id.
            getModel().setValue("adminorg",exeUnitId);
            //报表方案默认 填报任务关联的系统策略关联的报表方案
            long dataStrategyId = MaintainTalentDetailViewCommon.getDataStrategyId(getView());
            DynamicObject dynamicObject = DataStrategyService.ins().loadSingle(dataStrategyId);
            // The report plan is set only when the data strategy record is found; otherwise the
            // report field keeps its current value.
            if(!HRObjectUtils.isEmpty(dynamicObject)){
                getModel().setValue("report",dynamicObject.get("report.id"));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IReportView view = this.getView();
        // Registers reportlistap as a custom control of the report view.
        view.addCustomControls(new String[]{"reportlistap"});
        //初始化筛选控件
        String personQueryObj = MaintainTalentDetailViewCommon.getPersonQueryObj(view.getFormShowParameter());
        FilterGrid filterGrid = this.getControl("filtergridap");
        // This binds the grid to the person query object entity before data binding. initFilter
        // later relies on that setup when it applies a saved condition.
        filterGrid.setEntityNumber(personQueryObj);
        ReportMataCommon.setFilterFields(personQueryObj, filterGrid);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initFilter();
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 重写查询方法，使配置可以通过自定义参数传入插件实现类中
        if (customParam == null) {
            // When the framework passes no custom parameter map, a new one is attached to the
            // query parameter so that the config put below reaches the query.
            customParam = new HashMap<>(16);
            queryParam.setCustomParam(customParam);
        }
        FilterGrid filterGrid = this.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // The grid condition is stored as a string, which initFilter turns back into a
        // FilterCondition with convertStringToFilterCondition.
        String commonFilterStr = SihcFilterGridUtils.convertFilterConditionToString(filterCondition);
        //封装另外一种筛选条件
        ReportQueryFilterInfo filterInfo = new ReportQueryFilterInfo();
        DynamicObject dynamicObject = getModel().getDataEntity();
        filterInfo.setQueryDate(dynamicObject.getDate("date"));
        filterInfo.setReportPlanId(dynamicObject.getLong("report.id"));
        filterInfo.setAdminOrgId(dynamicObject.getLong("adminorg.id"));
        // Date, report plan and admin org are packed into one string kept separate from the grid
        // condition; initFilter decodes it with convertToObj.
        String queryFilterStr = ReportQueryFilterInfo.convertToStr(filterInfo);

        //保存或者更新单据，报表参数上次查询筛选条件记录表
        Long dataStrategyId = MaintainTalentDetailViewCommon.getDataStrategyId(this.getView().getFormShowParameter());
        // The data strategy's resigncondition_tag and includeresign values are stored in the
        // filter record along with both filter strings.
        DynamicObject dataStrategyDO = DataStrategyService.ins().queryOne(dataStrategyId);
        MtDetailReportFilterService reportFilterService = new MtDetailReportFilterService();
        DynamicObject reportFilterDO = reportFilterService.generateOne(MaintainTalentDetailViewCommon.getFillTaskId(getView()), commonFilterStr, queryFilterStr,
                dataStrategyDO.getString("resigncondition_tag"), dataStrategyDO.getBoolean("includeresign"), dataStrategyId);
        // Saving on every query means the record always holds the inputs of the most recent query
        // for this fill task and strategy.
        reportFilterService.saveOne(reportFilterDO);
        // The config is built from the fill task id, the data strategy id and the report classify
        // id, and reaches the query under the key "mtDetailConfig".
        MtDetailConfig mtDetailConfig = MaintainDetailServiceFactory.getMtDetailConfig(MaintainTalentDetailViewCommon.getFillTaskId(getView()), dataStrategyId, MaintainTalentDetailViewCommon.getReportClassifyId(getView()));
        customParam.put("mtDetailConfig", mtDetailConfig);
        //重置上级页面的查询总数为0
        setParentViewQueryCount(0);
        // The count is first reset to 0 and the report plan id now in the model is also sent to
        // the parent; resetDataCount writes the real total later.
        setParentViewReport();
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        resetDataCount();
    }

    /**
     * Takes the cached maximum row count from the batch info of the report list model, writes it
     * into the parent view and also returns it.
     */
    public Integer resetDataCount() {
        ReportList reportList = this.getControl("reportlistap");
        AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();
        ReportBatchQueryInfo reportBatchQueryInfo = (ReportBatchQueryInfo) reportModel.getReportQueryParam().byBatchInfo();
        //设置父页面当前查询的总数
        setParentViewQueryCount(reportBatchQueryInfo.getMaxRowCountCached());
        return reportBatchQueryInfo.getMaxRowCountCached();
    }


    /**
     * 设置父页面查询的总数
     * @param queryCount 查询总数
     */
    private void setParentViewQueryCount(int queryCount) {
        IFormView parentView = this.getView().getParentView();
        // Throws NullPointerException when there is no parent view, so this report must be opened
        // from another view.
        Objects.requireNonNull(parentView);
        FormShowParameter showParameter = parentView.getFormShowParameter();
        showParameter.setCustomParam("queryCount", queryCount);
        // Re-caching makes the parent's stored show parameters include the updated "queryCount".
        parentView.cacheFormShowParameter();
    }

    /**
     * 设置父页面当前查询的报表id
     */
    private void setParentViewReport() {
        IFormView parentView = this.getView().getParentView();
        // Same parent requirement as above; the report id is taken from the model's current report
        // value.
        Objects.requireNonNull(parentView);
        FormShowParameter showParameter = parentView.getFormShowParameter();
        showParameter.setCustomParam("report", this.getModel().getDataEntity().getLong("report.id"));
        parentView.cacheFormShowParameter();
    }


    /**
     * 设置包含离职人员复选框的值
     */
    private void setIsIncludeResign(DynamicObject reportFilterDO) {
        boolean includeResign;
        // A saved record's includeresign value wins. Without a record, the value comes from the
        // quick fill config found by report classify id.
        if (reportFilterDO != null) {
            //将上次保存的复选框值查出来设置进去
            includeResign = reportFilterDO.getBoolean("includeresign");
        } else {
            //第一次进来取报表分类对应的快速填报配置中的值
            Long reportClassifyId = MaintainTalentDetailViewCommon.getReportClassifyId(this.getView());
            // The config lookup must return a record; a null result would throw on getBoolean.
            DynamicObject reportClassify = QuickFillConfigQueryService.getQuickFillConfigByReportClass(reportClassifyId);
            includeResign = reportClassify.getBoolean("includeresign");
        }
        this.getModel().setValue("includeresign",includeResign);
    }
}
