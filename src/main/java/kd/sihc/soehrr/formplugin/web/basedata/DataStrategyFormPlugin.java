/*
 * Edits a data-fetch strategy record around a chosen query object ("personqueryobj"), whose fields
 * feed two filter grids and a "fieldsmapping" entry that maps query fields to report fields.
 * Binding configures the grids from the query object and restores their saved conditions. Save and
 * submit first validate data-source changes, mappings and converter plugins, then serialize the
 * grid conditions into "condition_tag" and "resigncondition_tag". A drawer form edits report plans
 * in "soebs_reportplan" keyed by this record's id, and the default plan is flagged after each
 * successful save. The page cache links these steps through the keys cache_reportPlanPageId,
 * is_cache and biz_obj.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soehrr.business.service.rule.IReportDataConverter;
import kd.sihc.soebs.business.domain.repository.common.CommonRepository;
import kd.sihc.soebs.business.domain.roster.ReportPlanDomainService;
import kd.sihc.soebs.common.enums.ReportTypeEnum;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.ReportMataCommon;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 系统取数策略
 */
public class DataStrategyFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener{
    private static final Log LOGGER = LogFactory.getLog(DataStrategyFormPlugin.class);

    private static final String OP_TYPE = "op_type";

    /**
     * Used both as the drawer's form id and as the close-callback action id, so closedCallBack
     * recognises the drawer's close by comparing against this same constant.
     */
    private static final String KEY_REPORTPLANCONFIG = "soebs_reportplanconfig";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Clicks on report_vectorap are handled in beforeClick, and F7 lookups on the reportfield
        // entry column are routed to beforeF7Select through this listener.
        this.addClickListeners("report_vectorap");
        BasedataEdit field = this.getView().getControl("reportfield");
        field.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BaseShowParameter baseShowParameter = (BaseShowParameter) args.getFormShowParameter();
        //标题栏
        if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            // Only in edit status does a stored record exist to load by primary key; other
            // statuses keep the default caption.
            DynamicObject dataStrategy = DataStrategyService.ins().queryOriginalOne("name", baseShowParameter.getPkId());
            String caption = ResManager.loadKDString("系统取数策略-%s", "DataStrategyFormPlugin_0", "sihc-soehrr-formplugin", dataStrategy.getString("name"));
            baseShowParameter.setCaption(caption);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String queryConfig = (String) this.getModel().getValue("personqueryobj");
        FilterGrid filterGrid = this.getControl("filter_gridap");
        FilterGrid resignfilterGrid = this.getControl("resignfilter_gridap");
        // An empty or unknown query number yields no metadata id, and then both grids get no
        // selectable filter fields.
        String entityId = MetadataDao.getIdByNumber(queryConfig, MetaCategory.Form);
        if (StringUtils.isEmpty(queryConfig) || StringUtils.isEmpty(entityId)) {
            filterGrid.getFilterFieldKeys().clear();
            //离职交接条件
            resignfilterGrid.getFilterFieldKeys().clear();
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryConfig);
            // Only query entity types expose the field list the grids need; any other entity type
            // is treated like a missing one and clears both grids.
            if (entityType instanceof QueryEntityType) {
                filterGrid.setEntityNumber(queryConfig);
                //离职交接条件
                resignfilterGrid.setEntityNumber(queryConfig);
                // 支持选择的筛选条件字段
                ReportMataCommon.setFilterFields(queryConfig, filterGrid);
                ReportMataCommon.setFilterFields(queryConfig, resignfilterGrid);
            } else {
                filterGrid.getFilterFieldKeys().clear();
                //离职交接条件
                resignfilterGrid.getFilterFieldKeys().clear();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long id = dataEntity.getLong("id");
        // A new record has id 0; giving it a generated id here lets the report-plan filter and the
        // drawer's reportClassifyId parameter refer to the record before its first save.
        if (0L == id) {
            dataEntity.set("id", ID.genLongId());
        }

        String queryConfig = dataEntity.getString("personqueryobj");
        String condition = dataEntity.getString("condition_tag");
        //离职交接条件
        String resigncondition=dataEntity.getString("resigncondition_tag");
        FilterGrid filterGrid = this.getControl("filter_gridap");
        FilterGrid resignfilterGrid = this.getControl("resignfilter_gridap");
        // Both tags hold FilterCondition JSON written by dataHandle; an empty tag leaves the grid
        // at its default.
        if (StringUtils.isNotEmpty(condition)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        //离职交接条件
        if (HRStringUtils.isNotEmpty(resigncondition)){
            FilterCondition filterCondition = SerializationUtils.fromJsonString(resigncondition, FilterCondition.class);
            resignfilterGrid.SetValue(filterCondition);
        }
        // 查询字段名称、查询字段编号
        String entityId = MetadataDao.getIdByNumber(queryConfig, MetaCategory.Form);
        // Display columns are set only on the main filter grid, never on the resign grid.
        if (StringUtils.isEmpty(queryConfig) || StringUtils.isEmpty(entityId)) {
            filterGrid.getFilterColumns().clear();
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryConfig);
            if (entityType instanceof QueryEntityType) {
                ReportMataCommon.setDisplayFields(queryConfig, filterGrid);
            } else {
                filterGrid.getFilterColumns().clear();
            }
        }
        // Value "0" shows the rule panel and "1" the plugin panel; any other value, including
        // null, hides both.
        String transmodeStr = (String) this.getModel().getValue("transmode");
        this.getView().setVisible("0".equals(transmodeStr), "advconaprule");
        this.getView().setVisible("1".equals(transmodeStr), "advconapplugin");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        String changeName = pca.getProperty().getName();
        if (HRStringUtils.equals(changeName, "personqueryobj")) {
            //清空“数据条件”、“报表分组”
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            //筛选条件
            dataEntity.set("condition_tag", "");
            //报表分组
            dataEntity.set("report", null);
            // This deletes the record's rapid-access report plans from the database at once, not
            // at save time, so cancelling the edit does not bring them back.
            QFilter planFilter = ReportPlanDomainService.getPlanFilter(ReportTypeEnum.REPORTRAPIDACCESS.getType(), dataEntity.getLong("id"));
            CommonRepository.deleteByFilter(planFilter.toArray(), "soebs_reportplan");
            String reportPlanPageId = this.getPageCache().get("cache_reportPlanPageId");
            // If the report-plan drawer is still open it would edit plans that were just deleted,
            // so it is closed, the close is pushed to the client and the cached page id dropped.
            if (HRStringUtils.isNotEmpty(reportPlanPageId)) {
                IFormView view = this.getView().getView(reportPlanPageId);
                view.close();
                this.getView().sendFormAction(view);
                this.getPageCache().remove("cache_reportPlanPageId");
            }
            FilterGrid filterGrid = this.getControl("filter_gridap");
            // An empty FilterCondition resets the grid shown on screen, matching the cleared
            // condition_tag.
            filterGrid.SetValue(new FilterCondition());
            // Rebuilds the mapping rows from the new query object's select fields before the view
            // is refreshed.
            fieldsMappingEntryHandler();
            this.getView().updateView();
        } else if (HRStringUtils.equals(changeName, "personbizobj")) {
            // 业务对象变更：清空分录中的报表字段，并缓存原业务对象
            String oldPerBizObjStr = (String) pca.getChangeSet()[0].getOldValue();

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection fieldsmapping = dataEntity.getDynamicObjectCollection("fieldsmapping");

            // beforeF7Select limits report fields to the current business object, so selections
            // made for the previous object are cleared on every row.
            for(int rowIndex = 0; rowIndex < fieldsmapping.size();rowIndex++)
            {
                this.getModel().setValue("reportfield", null, rowIndex);
            }

            // 仅首次变更时缓存原业务对象
            String isCache = this.getPageCache().get("is_cache");

            if(StringUtils.isEmpty(isCache)){
                this.getPageCache().put("biz_obj", oldPerBizObjStr);
                this.getPageCache().put("is_cache", "1");
            }
        } else if (HRStringUtils.equals(changeName, "transmode")) {
            String newTransmode = (String) pca.getChangeSet()[0].getNewValue();
            this.getView().setVisible("0".equals(newTransmode), "advconaprule");
            this.getView().setVisible("1".equals(newTransmode), "advconapplugin");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // All checks and the condition serialization apply only to save and submit.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            /* 存在报表分组的快速填报任务, 不可修改 */
            if (isCollectTaskExistsHandle(args, dataEntity)) {
                args.setCancel(true);
                return;
            }

            // 判断插件类是否实现接口
            DynamicObjectCollection plugins = this.getModel().getDataEntity(true).getDynamicObjectCollection("pluginentity");
            // Plugin classes are checked only when transmode is "1", the mode that shows the
            // plugin panel.
            if ("1".equals(this.getModel().getValue("transmode")) && !CollectionUtils.isEmpty(plugins)) {
                for (DynamicObject plugin : plugins) {
                    // A row fails when its pluginpath is non-empty and the class cannot be loaded
                    // or does not implement IReportDataConverter; rows with an empty path are
                    // skipped and the first failure stops the save.
                    if (!Objects.isNull(plugin) && !HRStringUtils.isEmpty(plugin.getString("pluginpath")) && (Objects.isNull(getTypeClassObject(plugin.getString("pluginpath"))) || !IReportDataConverter.class.isAssignableFrom(getTypeClassObject(plugin.getString("pluginpath"))))) {
                        this.getView().showTipNotification(ResManager.loadKDString("插件类必须实现接口“kd.sdk.sihc.soehrr.business.service.rule.IReportDataConverter”。", "RptClassifyFormPlugin_7", "sihc-soehrr-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // Runs only after every check passed, so the serialized conditions are written into
            // the model just before the operation proceeds.
            dataHandle(dataEntity);
        }
    }

    /**
     * Returns null when Class.forName throws any Exception, such as ClassNotFoundException; Errors
     * raised while loading or initialising the class are not caught and propagate.
     */
    public static Class getTypeClassObject(String code) {
        try {
            return Class.forName(code);
        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // bos操作返回结果
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();

        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            // After a successful save every rapid-access plan of this record is unflagged, then
            // only the plan whose id equals the selected report is flagged. Example: plans 11, 12
            // and 13 with report 12 end as false, true, false, and all three are written back.
            if (operationResult.isSuccess()) {
                DynamicObject dataEntity = getModel().getDataEntity(true);
                QFilter planFilter = ReportPlanDomainService.getPlanFilter(ReportTypeEnum.REPORTRAPIDACCESS.getType(), dataEntity.getLong("id"));

                List<DynamicObject> reportPlanList = CommonRepository.selectByFilter(planFilter.toArray(), "soebs_reportplan");
                reportPlanList.forEach(userPlan -> {
                    // 清空【表格描述】-【报表渲染-默认显示】
                    userPlan.set("issyspreset", Boolean.FALSE);
                });
                Object report = getModel().getValue("report");
                Long reportId;
                // The report value may arrive as a loaded object or as a raw id, so both forms are
                // reduced to a Long.
                if (report instanceof DynamicObject) {
                    reportId = ((DynamicObject) report).getLong("id");
                } else {
                    reportId = (Long) report;
                }
                if (report != null) {
                    reportPlanList.stream().filter(userPlan -> reportId.equals(userPlan.getLong("id"))).findFirst().ifPresent(userPlan -> {
                        // 修改【表格描述】-【报表渲染-默认显示】
                        userPlan.set("issyspreset", Boolean.TRUE);
                    });
                }
                CommonRepository.update(reportPlanList.toArray(new DynamicObject[]{}), "soebs_reportplan");
            }
        }
        // The parent refresh runs for any successful operation, not only save and submit.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            // 操作成功，刷新父界面
            Optional.ofNullable(getView().getParentView())
                    .ifPresent(view -> {
                        view.invokeOperation("refresh");
                        getView().sendFormAction(view);
                    });
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(propName, "reportfield")) {
            // 搜索条件：所属业务对象
            String personbizobj = (String) this.getModel().getValue("personbizobj");
            // Restricts the F7 list to report fields whose objid equals the current business
            // object.
            QFilter qFilter = new QFilter("objid", "=", personbizobj);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);

            // 排序
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setOrderBy("sort");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (HRStringUtils.equals(key, "report_vectorap")) {
            // The default click handling is cancelled because the drawer is opened here by hand.
            evt.setCancel(true);
            // 打开弹窗
            FormShowParameter showParameter = new FormShowParameter();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 查询对象
            String queryObjStr = dataEntity.getString("personqueryobj");
            // The same checks as beforeBindData: an empty code, an unknown code or a non-query
            // entity each stop with a tip instead of opening the drawer.
            if (StringUtils.isEmpty(queryObjStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“查询配置编码”。", "RptClassifyFormPlugin_1", "sihc-soehrr-formplugin"));
                return;
            }
            String entityId = MetadataDao.getIdByNumber(queryObjStr, MetaCategory.Form);
            if (StringUtils.isEmpty(entityId)) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到可配置字段，请检查“查询配置编码”是否正确。", "RptClassifyFormPlugin_2", "sihc-soehrr-formplugin"));
                return;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryObjStr);
            if (!(entityType instanceof QueryEntityType)) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到可配置字段，请检查“查询配置编码”是否正确。", "RptClassifyFormPlugin_2", "sihc-soehrr-formplugin"));
                return;
            }

            // 报表分组id
            showParameter.setCustomParam("reportClassifyId", dataEntity.getLong("id"));
            // 报表id
            Optional.ofNullable(dataEntity.getDynamicObject("report")).ifPresent(displayPlan -> showParameter.setCustomParam("id", displayPlan.get("id")));
            // 查询对象
            showParameter.setCustomParam("queryPage", queryObjStr);
            // 单据状态
            showParameter.setCustomParam(OP_TYPE, "modify");
            // 类型
            showParameter.setCustomParam("type", ReportTypeEnum.REPORTRAPIDACCESS.getType());
            showParameter.setCustomParam("is_report", "1");

            showParameter.setFormId(KEY_REPORTPLANCONFIG);
            showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            showParameter.getOpenStyle().setPlaceholder(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_REPORTPLANCONFIG));

            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1050px");
            styleCss.setHeight("100%");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
            showParameter.setHasRight(true);

            // 查询状态
            BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
            // Submitted or audited records open the drawer in view-only mode.
            if (BillOperationStatus.SUBMIT.equals(baseShowParameter.getBillStatus()) || BillOperationStatus.AUDIT.equals(baseShowParameter.getBillStatus())) {
                showParameter.setCustomParam("is_view", "1");
            }
            // 缓存报表方案配置页面id
            this.getPageCache().put("cache_reportPlanPageId", showParameter.getPageId());

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, KEY_REPORTPLANCONFIG)) {
            // Once the drawer has closed, the selected report is cleared if its plan no longer
            // exists. Example: remaining plans 11 and 13 with report 12 clear the field; with no
            // report, null is never among the ids, so the field is set to null again and the view
            // refreshed.
            this.getPageCache().remove("cache_reportPlanPageId");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            QFilter planFilter = ReportPlanDomainService.getPlanFilter(ReportTypeEnum.REPORTRAPIDACCESS.getType(), dataEntity.getLong("id"));
            List<DynamicObject> reportPlanList = CommonRepository.selectByFilter(planFilter.toArray(), "soebs_reportplan");
            List<Long> reportPlanIds = reportPlanList.stream().map(userPlan -> userPlan.getLong("id")).collect(Collectors.toList());

            Object report = this.getModel().getValue("report");
            Long reportId;
            if (report instanceof DynamicObject) {
                reportId = ((DynamicObject) report).getLong("id");
            } else {
                reportId = (Long) report;
            }

            if (!reportPlanIds.contains(reportId)) {
                this.getModel().setValue("report", null);
                this.getView().updateView();
            }
        }
    }

    /**
     * Replaces the mapping rows with one row per select field of the query object, holding its
     * display name and alias; any failure, such as a non-query entity type or an empty code, is
     * logged and leaves the entry empty.
     */
    private void fieldsMappingEntryHandler() {
        try {
            String queryObj = (String) this.getModel().getValue("personqueryobj");
            MainEntityType mainEntityType = new MainEntityTypeUtil().getMainEntityType(queryObj);
            List<QuerySelectField> selectFields = ((QueryEntityType) mainEntityType).getSelectFields();
            // Rows are cleared before the batch create so that row indices 0 to n-1 line up with
            // the select-field order used below.
            this.getModel().getEntryEntity("fieldsmapping").clear();
            this.getModel().batchCreateNewEntryRow("fieldsmapping", selectFields.size());

            int i = 0;
            for (QuerySelectField field : selectFields) {
                LocaleString localeDisplayName = field.getLocaleDisplayName();
                String alias = field.getAlias();
                this.getModel().setValue("queryfieldname", localeDisplayName, i);
                this.getModel().setValue("queryfieldnumber", alias, i);
                i++;
            }
        } catch (Exception exception) {
            LOGGER.error("DataStrategyFormPlugin.fieldsMappingEntryHandler error", exception);
            // 处理异常逻辑：清空数据映射关系
            this.getModel().getEntryEntity("fieldsmapping").clear();
        }
    }

    /**
     * 保存时数据处理
     */
    private void dataHandle(DynamicObject dataEntity) {

        FilterGrid filterGrid = this.getView().getControl("filter_gridap");
        // The grid's current state is serialized to JSON, the same form afterBindData
        // deserializes.
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        String fcString = SerializationUtils.toJsonString(filterCondition);
        this.getModel().setValue("condition_tag", fcString);

        //离职条件
        boolean includeResign = dataEntity.getBoolean("includeresign");
        // The resign condition is written only when includeresign is set; otherwise the stored tag
        // keeps its earlier value. The value comes from the resign filter grid, or from
        // getResignCondition while that grid holds no row.
        if (includeResign) {
            FilterGrid resignfilterGrid = this.getView().getControl("resignfilter_gridap");
            FilterCondition resignCondition = resignfilterGrid.getFilterGridState().getFilterCondition();
            this.getModel().setValue("resigncondition_tag", resignCondition.getFilterRow().isEmpty() ? getResignCondition() : SerializationUtils.toJsonString(resignCondition));
        }
    }

    /**
     * 系统取数策略是否存在快速填报任务
     */
    private Boolean isCollectTaskExistsHandle(BeforeDoOperationEventArgs args, DynamicObject dataEntity) {
        // Returns true when the save must be blocked, for any of three reasons: a changed data
        // source, no mapped rows, or a duplicated report field.
        long id = dataEntity.getLong("id");
        boolean isExists = CollectTaskQueryService.isCollectTaskExistsByDataStrategy(id);

        String isCache = this.getPageCache().get("is_cache");
        String bizObjStr = this.getPageCache().get("biz_obj");
        String newBizObjStr = dataEntity.getString("personbizobj");
        // Blocks only when collect tasks exist for this record and the business object differs
        // from the one cached before the first change in this session.
        if (isExists && "1".equals(isCache) && !newBizObjStr.equals(bizObjStr)) {
            // 操作取消
            args.setCancel(true);
            // 提示  存在快速上报任务不允许变更数据源
            this.getView().showTipNotification(ResManager.loadKDString("该系统取数策略已经发布过快速填报任务，不允许修改“数据源”。", "RptClassifyFormPlugin_0", "sihc-soehrr-formplugin"));
            return true;
        }
        // 数据映射关系
        DynamicObjectCollection fieldsmapping = this.getModel().getEntryEntity("fieldsmapping");
        // Rows without a report field are ignored, so a partly filled mapping passes, but rows
        // that exist with none mapped block the save.
        List<DynamicObject> hasMapList = fieldsmapping.stream().filter(map -> map.get("reportfield") != null).collect(Collectors.toList());
        if (fieldsmapping.size() > 0 && hasMapList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“数据映射关系”。", "RptClassifyFormPlugin_3", "sihc-soehrr-formplugin"));
            return true;
        } else if (fieldsmapping.size() > 0) {
            // 数据映射关系 数据源字段重复提醒
            HashSet<Long> fieldSet = Sets.newHashSetWithExpectedSize(16);
            List<String> errorField = Lists.newArrayListWithCapacity(16);
            for (DynamicObject dynamicObject : hasMapList) {
                long fieldId = dynamicObject.getLong("reportfield.id");
                if (fieldSet.contains(fieldId)) {
                    String fieldName = "“" + dynamicObject.getString("reportfield.name") + "”";
                    if (!errorField.contains(fieldName)) {
                        errorField.add("“" + dynamicObject.getString("reportfield.name") + "”");
                    }
                } else {
                    fieldSet.add(fieldId);
                }
            }
            if (errorField.size() > 0) {
                // All duplicated names are joined with the "、" separator into a single tip.
                String error = String.join("、", errorField.toArray(new String[]{}));
                this.getView().showTipNotification(ResManager.loadKDString("数据源字段名称%s重复设置，一个字段仅允许配置一次。", "RptClassifyFormPlugin_4", "sihc-soehrr-formplugin",error));
                return true;
            }
        }

        // False means the save may continue to the plugin check and dataHandle.
        return false;
    }
    //离职交接条件
    private String getResignCondition(){

        // Returns a constant serialized FilterCondition, the default for a resign grid left empty.
        return "{\"filterRow\":[{\"id\":\"4KLG+LUBTYDV\",\"leftBracket\":\"\",\"compareType\":\"17\",\"fieldName\":\"hrpi_empentrel.laborrelstatus.name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4KLG+LUBTX1B\",\"value\":\"已离职\"},{\"id\":\"4KLG+LUBTYDW\",\"value\":\"已退休\"}],\"baseDataIds\":[{\"id\":\"4KLG+LUBTX1C\",\"value\":\"1080\"},{\"id\":\"4KLG+LUBTYDX\",\"value\":\"1130\"}],\"lock\":false},{\"id\":\"4KLG+LUBTX1D\",\"leftBracket\":\"\",\"compareType\":\"67\",\"fieldName\":\"hrpi_empentrel.laborreltype.name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4KLG+LUBTYDY\",\"value\":\"雇佣员工\"}],\"baseDataIds\":[{\"id\":\"4KLG+LUBTX1E\",\"value\":\"1010\"}],\"lock\":false},{\"id\":\"4KLG+LUBTYDZ\",\"leftBracket\":\"\",\"compareType\":\"67\",\"fieldName\":\"hrpi_empposorgrel.postype.name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4KLG+LUBTX1F\",\"value\":\"全职任职\"}],\"baseDataIds\":[{\"id\":\"4KLG+LUBTYE+\",\"value\":\"1010\"}],\"lock\":false}],\"forList\":false}";
    }
}
