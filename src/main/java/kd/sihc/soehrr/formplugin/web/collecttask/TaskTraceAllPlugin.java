/*
 * Shows one data collection task and the collection tasks below it as a tree of their fill tasks,
 * and lets the user urge fill tasks that are still open. When the form is created or refreshed,
 * getCollectTaskData finds every collection task whose idlinks chain passes through the
 * collectTaskId custom parameter. It loads their fill tasks and links each one to a parent fill
 * task, and treeEntryEntitySetVal turns that map into tree rows. The urgent and urgentall
 * operations are checked for permission before they run. After they run, they are filtered by
 * collection task and fill task status before the message sending form opens.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.entity.FillTaskTreeDto;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;

import org.apache.commons.lang3.tuple.Pair;

public class TaskTraceAllPlugin extends AbstractFormPlugin {

    /**
     * Tree entry shared by the grid listener, the row building, and the urgent operations, which
     * read the row id back from it.
     */
    private final static String KEY_TREEENTRYENTITY = "treeentryentity";
    /**
     * 树分录填报组织名称字段
     */
    private final static String KEY_TREEENTRY_HIERARCHY = "fillorgname";
    private static final Log log = LogFactory.getLog(TaskTraceAllPlugin.class);

    @Override
    public void initialize() {

        EntryGrid entryGrid = getControl(KEY_TREEENTRYENTITY);
        // Runs as each grid cell is packaged, so the urgent button is hidden row by row rather
        // than for the whole column.
        entryGrid.addPackageDataListener(pkEvent -> {
            String status = pkEvent.getRowData().getString("taskstatue");
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // Only rows whose taskstatue is A or C keep the urgent item. This matches the
                    // statuses fillTaskPassCheck accepts, so hidden buttons and the server-side
                    // check agree.
                    if ("urgent".equalsIgnoreCase(operationColItem.getOperationKey()) &&
                            !HRStringUtils.equals("A", status) &&
                            !HRStringUtils.equals("C", status)) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new form has no stored entries, so the tree is rebuilt from the database each time the
        // form opens.
        treeEntryEntitySetVal(getCollectTaskData());
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeEntryGrid control = this.getView().getControl("treeentryentity");
        // Expands every level so child collection tasks' fill tasks are visible without clicking.
        control.setCollapse(false);
        // 数据采集任务id
        Long collectTaskId = getView().getFormShowParameter().getCustomParam("collectTaskId");
        String isLastStage = getView().getFormShowParameter().getCustomParam("traceallblank");
        log.info("isLastStage : {}", isLastStage);
        // A non-empty traceallblank parameter swaps the tree panel for the blank panel and skips
        // the status checks entirely.
        if (HRStringUtils.isNotEmpty(isLastStage)) {
            getView().setVisible(false, "flexpanelap");
            getView().setVisible(true, "traceallblank");
        } else {
            getView().setVisible(true, "flexpanelap");
            getView().setVisible(false, "traceallblank");
            // Urging is offered only while the collection task status is neither D nor E and at
            // least one fill task is not E. With no fill tasks at all, isAllFillTaskPendEffect
            // returns true, so the buttons stay hidden.
            getView().setVisible(collectTaskPassCheck() && !isAllFillTaskPendEffect(collectTaskId), "operationcolumnap", "baritemap");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Applies to every operation on this form, not only urgent and urgentall.
        operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        // 操作Key
        String operateKey = operate.getOperateKey();
        if ("urgent".equals(operateKey) || "urgentall".equals(operateKey)) {
            // Both urgent and urgentall map to the single permission item looked up by the
            // "urgent" key, so one grant covers both.
            String permItemId = DetailFillPermitemEnum.getPermItemIdByOperateKey("urgent");
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_collecttask", permItemId);
            if (!permission.getKey()) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“数据采集任务”的“催办”权限，请联系管理员。", "TaskTraceListPlugin_51",
                    "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            Long collectTaskId = getView().getFormShowParameter().getCustomParam("collectTaskId");
            // A second check, scoped to this particular collection task and view, runs only after
            // the general permission item passes.
            if (!(CollectTaskService.ins().checkPerm(collectTaskId, this.getView()))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“催办”权限，请联系管理员。", "TaskTraceListPlugin_51",
                    "sihc-soehrr-formplugin", new Object[0]), operate.getOperateName()));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("urgent".equals(key) || "urgentall".equals(key)) {
            // The collection task status is checked first, so an ended task is reported before any
            // fill task is examined.
            if (!collectTaskPassCheck()) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“进行中”的采集任务允许催办。", "CollectTaskformPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
                return;
            }

            if (HRStringUtils.equals("urgent", key)) {
                EntryGrid entryGrid = getControl(KEY_TREEENTRYENTITY);
                // 选中行
                int row = entryGrid.getSelectRows()[0];
                DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_TREEENTRYENTITY);
                DynamicObject fillTaskObj = collection.get(row);
                long id = fillTaskObj.getLong("id");
                // An empty result means the selected fill task's stored status is not A or C. The
                // database status decides, not the grid's copy.
                if (fillTaskPassCheck(Lists.newArrayList(id)).size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅“待上报”、“已打回”的填报任务允许催办。", "CollectTaskUrgentValidator_0",
                        "sihc-soehrr-opplugin", new Object[0]));
                    return;
                }
                // 打开消息配置
                showMsgView(Lists.newArrayList(id));
            } else if (HRStringUtils.equals("urgentall", key)) {
                DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_TREEENTRYENTITY);
                // Takes every row in the tree, including rows from child collection tasks, not
                // only the selected ones.
                List<Long> fillTaskIds = collection.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                // Rows that are not A or C are dropped quietly. The user is warned only when none
                // remain.
                List<Long> checkedFillIds = fillTaskPassCheck(fillTaskIds);
                if (checkedFillIds.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无可催办的数据：仅“待上报”、“已打回”的填报任务允许催办。", "TaskTraceAllPlugin_0",
                        "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                // 打开消息发送界面
                showMsgView(checkedFillIds);
            }
        } else if ("refresh".equals(key)) {
            treeEntryEntitySetVal(getCollectTaskData());
        }
    }

    private void showMsgView(List<Long> fillTaskIds) {
        // The receiving form gets the fill task ids under "id" and the operation type "urgent".
        FormShowParameter formShowParameter = new FormShowParameter();
        // 在主页新标签页中显示
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_msgsendview_inh");
        formShowParameter.setCustomParam("id", fillTaskIds);
        formShowParameter.setCustomParam("parameteroptype", "urgent");
        formShowParameter.setHasRight(true);
        formShowParameter.setCustomParam("fillTaskTraceList", true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取当前数据采集任务封装信息
     */
    private Map<String, FillTaskTreeDto> getCollectTaskData() {
        // 数据采集任务id
        String collectId = String.valueOf((Long) getView().getFormShowParameter().getCustomParam("collectTaskId"));
        // Any collection task whose idlinks contains the id text is returned, covering the task
        // itself and every descendant whose chain runs through it.
        DynamicObject[] collectIdLinks = new HRBaseServiceHelper("soehrr_collecttask")
            .query("idlinks", new QFilter("idlinks", "like", "%" + collectId + "%").toArray());
        // 收集所有数据采集任务id
        Map<String, FillTaskTreeDto> fillTaskTreeDtoMap = new HashMap<>(16);
        for (DynamicObject collectIdLink : collectIdLinks) {
            FillTaskTreeDto taskTreeDto = new FillTaskTreeDto();
            String link = collectIdLink.getString("idlinks");
            // Cuts the chain so it starts at the current task. For example, idlinks "10,20,30"
            // with collectId "20" becomes "20,30".
            link = link.substring(link.indexOf(collectId));
            // 当前数据采集任务id
            String[] collectIds = link.split(",");
            // The last id in the cut chain is the record's own id and the one before it is its
            // parent. For "20,30", curId is 30, parentId is 20 and the level is 2, while a record
            // "10,20" gives curId 20, no parent and level 1.
            String curId = collectIds[collectIds.length - 1];
            String parentId = null;
            if (collectIds.length > 1) {
                // 父数据采集任务id
                parentId = collectIds[collectIds.length - 2];
            }
            taskTreeDto.setCollectLink(link);
            taskTreeDto.setParentCollectId(parentId);
            taskTreeDto.setLevel(collectIds.length);
            fillTaskTreeDtoMap.put(curId, taskTreeDto);
        }
        // Each key is a collection task id; fill tasks store it in their solution field.
        List<Long> solutionIds = fillTaskTreeDtoMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] fillDynamicObjects =
            new HRBaseServiceHelper("soehrr_filltask").loadDynamicObjectArray(new QFilter("solution", "in", solutionIds).toArray());
        for (DynamicObject fill : fillDynamicObjects) {
            // Groups fill tasks under their collection task using the string form of solution,
            // which matches the map keys.
            fillTaskTreeDtoMap.get(fill.getString("solution")).getFillTasks().add(fill);
        }
        // Resolves parents only after every fill task is attached, because a child's parent lookup
        // reads its parent's fill task list.
        fillTaskTreeDtoMap.forEach((key, value) -> {
            // 树层级
            int parentLevel = value.getLevel() - 1;
            // Level 1 is the requested collection task itself, so its fill tasks hang from the
            // tree root.
            if (parentLevel == 0) {
                value.setParentTaskId("root");
            } else {
                // 取同级父数据采集
                FillTaskTreeDto parentFillTaskTreeDto = fillTaskTreeDtoMap.get(value.getParentCollectId());
                // 取同级父数据采集中的填报人的填报任务
                parentFillTaskTreeDto.getFillTasks().stream().filter(item -> item.getString("hatchsolution").equals(key)).findFirst()
                    .ifPresent(item -> value.setParentTaskId(item.getString("id")));
            }
        });
        return fillTaskTreeDtoMap;
    }

    private void treeEntryEntitySetVal(Map<String, FillTaskTreeDto> fillTaskTreeDtoMap) {
        DynamicObjectType treeEntryType = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY).getDynamicObjectType();
        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        treeEntryColl.clear();
        // Orders fill tasks by execution unit sortcode, then by filling-in unit id. Tasks without
        // an insteadunit come first among equal sortcodes.
        Comparator<Object> comparing = Comparator.comparing(item -> {
            DynamicObject org = ((DynamicObject)item).getDynamicObject("exeunit");
            return org.getString("sortcode");
        }).thenComparing(item -> Objects.isNull(((DynamicObject)item).get("insteadunit")) ? null : ((DynamicObject)item).getString("insteadunit.id"), Comparator.nullsFirst(Comparator.naturalOrder()));
        // Sorting is done per collection task, so rows are grouped by map iteration order and
        // sorted only inside each group.
        fillTaskTreeDtoMap.forEach((key, value) -> {
            value.getFillTasks().sort(comparing);
            value.getFillTasks().forEach(item -> {
                DynamicObject entryObj = new DynamicObject(treeEntryType);
                long dataId = item.getLong("id");
                String hierarchy = "";
                DynamicObject insteadunit = item.getDynamicObject("insteadunit");
                // The displayed name prefers the insteadunit name, then the orgalias in the
                // current locale, then the execution unit name.
                if (!HRObjectUtils.isEmpty(insteadunit)) {
                    // 代填单位,修改备注: 名称有多语言
                    hierarchy = insteadunit.getString("name");
                } else if (!HRObjectUtils.isEmpty(item.get("orgalias"))) {
                    // 填报组织别名,用于组织合并修改备注: 此处名称有多语言 -for 组织合并
                    hierarchy = item.getLocaleString("orgalias").getLocaleValue();
                } else {
                    // 执行组织,修改备注: 此处名称有多语言
                    hierarchy = item.getString("exeunit.name");
                }
                entryObj.set("id", dataId);
                entryObj.set(KEY_TREEENTRY_HIERARCHY, hierarchy);
                // Rows without a pid become top-level nodes of the tree grid.
                if (HRStringUtils.isNotEmpty(value.getParentTaskId())) {
                    entryObj.set("pid", value.getParentTaskId());
                }
                String status = item.getString("taskstatus");
                // 状态
                entryObj.set("taskstatue", status);
                // 下发时间
                entryObj.set("createtime", item.getDate("createtime"));
                // 填报开始时间
                if (!HRStringUtils.equals("D", status)) {
                    entryObj.set("submittime", item.getDate("submittime"));
                }
                // 填报结束时间
                if (HRStringUtils.equals("B", status)
                    || HRStringUtils.equals("F", status)) {
                    entryObj.set("reporttime", item.getDate("reporttime"));
                }
                treeEntryColl.add(entryObj);
            });
        });
        // The collection was cleared and refilled in place, so the entry cache and the view must
        // be refreshed before the grid shows the new rows.
        this.getModel().updateEntryCache(treeEntryColl);
        this.getView().updateView();
    }

    /**
     * 采集任务前置校验
     *
     * @return boolean
     */
    private boolean collectTaskPassCheck() {
        DynamicObject dynamicObject = CollectTaskService.ins().queryOne("status", (Long) getView().getFormShowParameter().getCustomParam("collectTaskId"));
        String status = dynamicObject.getString("status");
        // Any status other than D or E counts as passing, including a missing status value.
        return !"D".equals(status) && !"E".equals(status);
    }

    /**
     * 根据填报任务的状态-待上报、已打回，判断是否可催办
     *
     * @param fillTaskIds 填报任务id
     * @return 可催办的填报任务id
     */
    private List<Long> fillTaskPassCheck(List<Long> fillTaskIds) {
        DynamicObject[] passedFillTasks = FillTaskService.ins()
            .query(new QFilter("id", "in", fillTaskIds).and("taskstatus", "in", new String[] {"A", "C"}).toArray());
        return Arrays.stream(passedFillTasks).map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 终审是否生效判断
     * 采集任务下所有的填报任务状态均为“E”时返回true
     *
     * @param collectId 采集任务
     * @return boolean
     */
    private boolean isAllFillTaskPendEffect(Long collectId) {
        // Only taskstatus is loaded, since that is the only field the loop reads.
        DynamicObject[] fillTasks = FillTaskService.ins().query("taskstatus", new QFilter("solution", "=", collectId).toArray());
        for (DynamicObject fillTask : fillTasks) {
            if (!"E".equals(fillTask.getString("taskstatus"))) {
                return false;
            }
        }
        // Reached also when the collection task has no fill tasks.
        return true;
    }
}
