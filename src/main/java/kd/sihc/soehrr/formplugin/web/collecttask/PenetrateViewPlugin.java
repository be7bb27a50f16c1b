/*
 * Drives a drill-down form that splits one summed report cell into the value each filling org
 * contributed, and lets the user trace a value back to its detail data. afterCreateNewData builds
 * one grid row per org from the caller's "orgs" and "record" params. afterBindData then decides
 * whether values show as plain text or as links. A link click checks one row's task before opening
 * the reverse-check list. The viewrevdata operation checks all rows without an insteadunit and
 * opens a summary list. Both paths read row, col, rptId, rptEntryId, fillArea, rptNum and rptName
 * from this form's show parameter.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.enums.RCheckSourceEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PenetrateViewPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Created once per class and shared by every instance of this plugin; it reads the
     * reverse-check system parameter in beforeLinkCheck and beforeDoOperation.
     */
    private final static SystemParamExternalService SYSTEMPARAM_SERVICE = new SystemParamExternalService();
    /**
     * Used only by the viewfilltask branch of afterDoOperation to load the selected row's fill
     * task.
     */
    private final static FillTaskQueryService FILL_TASK_QUERY_SERVICE = new FillTaskQueryService();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without this registration hyperLinkClick is never called for the fillvaluelink column.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caption shows the summed value passed in as the sumValue custom param, cast to
        // String, so the caller must pass it as a string.
        getView().getFormShowParameter().setCaption(String.format(ResManager.loadKDString("数据穿透（%s）","PenetrateViewPlugin_0",
                "sihc-soehrr-formplugin", new Object[0]), (String) getView().getFormShowParameter().getCustomParam("sumValue")));
        JSONArray records = (JSONArray)getView().getFormShowParameter().getCustomParam("record");
        // Indexes record values by org: the key is orgId alone, or orgId concatenated with
        // insteadunit when the record has a non-empty insteadunit, e.g. orgId "100" with
        // insteadunit "7" gives "1007". A later record with the same key replaces the earlier one.
        Map<String, JSONObject> orgAndRecord = new HashMap<>(16);
        for (Object record : records){
            JSONObject recordJson = (JSONObject)record;
            if (HRStringUtils.isNotEmpty(recordJson.getString("insteadunit"))){
                orgAndRecord.put(recordJson.getString("orgId") + recordJson.getString("insteadunit") , recordJson);
            }else {
                orgAndRecord.put(recordJson.getString("orgId") , recordJson);
            }
        }
        JSONArray orgs = (JSONArray)getView().getFormShowParameter().getCustomParam("orgs");
        // 根据单位编码排序
        Comparator<Object> orgSort = Comparator.comparing((Object item) -> ((JSONObject)item).getString("sortcode"))
                .thenComparing((Object item) -> ((JSONObject)item).getString("insteadunit"), Comparator.nullsFirst(Comparator.naturalOrder()));
        // Sorts orgs in place by sortcode, then by insteadunit with null first, so a row without
        // insteadunit comes before rows with one under the same sortcode.
        orgs.sort(orgSort);
        for (int index = 0, len = orgs.size(); index < len; index++) {
            String orgId = orgs.getJSONObject(index).getString("orgId");
            String filltaskId = orgs.getJSONObject(index).getString("taskId");
            // Each iteration appends one row and then writes to position index, so the grid order
            // follows the sorted orgs array.
            this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("fillorg", orgId, index);
            this.getModel().setValue("fillorgtext", orgs.getJSONObject(index).getString("orgName"), index);
            // taskId is read as a string and parsed; a non-numeric value throws
            // NumberFormatException.
            this.getModel().setValue("filltaskid", Long.valueOf(filltaskId), index);
            // insteadunit is only written when the org has one; the later null checks on this
            // field in getNoInsteadunitTask and beforeLinkCheck tell these rows apart.
            if (Objects.nonNull(orgs.getJSONObject(index).get("insteadunit"))) {
                this.getModel().setValue("insteadunit", orgs.getJSONObject(index).getLong("insteadunit"), index);
            }

            // With no records every row keeps an empty value, but the rows are still created.
            if (MapUtils.isEmpty(orgAndRecord)){
                 continue;
             }
            // Builds the lookup key the same way as the record map, so a record matches an org
            // only when both have the same insteadunit, or both have none.
            JSONObject record = orgAndRecord.get(Objects.nonNull(orgs.getJSONObject(index).get("insteadunit")) ? orgId + orgs.getJSONObject(index).getString("insteadunit") : orgId);
            if (Objects.nonNull(record)){
                // The same value goes into both columns; afterBindData leaves only one of them
                // visible.
                this.getModel().setValue("fillvalue", record.get("v"), index);
                this.getModel().setValue("fillvaluelink", record.get("v"), index);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isCanLink = checkIsCanLinkValue();
        // Exactly one of fillvaluelink and fillvalue is visible, and btn_viewdata follows the link
        // column.
        getView().setVisible(isCanLink, new String[] {"fillvaluelink", "btn_viewdata"});
        getView().setVisible(!isCanLink, new String[] {"fillvalue"});
    }

    private boolean checkIsCanLinkValue() {
        // Linking needs the parent view's collect task. With no parent, or when
        // collecttask.isfastautofill is false, values are never linkable; otherwise the caller's
        // isCanLink param decides.
        if (Objects.isNull(this.getView().getParentView())) {
            return false;
        } else {
            boolean isFastAutoFill = this.getView().getParentView().getModel().getDataEntity(true).getBoolean("collecttask.isfastautofill");
            if (!isFastAutoFill) {
                return false;
            } else {
                return (Boolean)this.getView().getFormShowParameter().getCustomParam("isCanLink");
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only clicks on the linked value column are handled; other fields are ignored.
        if ("fillvaluelink".equals(fieldName)){
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            int clickRowIndex = hyperLinkClickEvent.getRowIndex();
            long fillTaskId = entryentity.get(clickRowIndex).getLong("filltaskid");
            Object insteadunit = entryentity.get(clickRowIndex).get("insteadunit");
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // row and col arrive as strings and are parsed, while rptId and rptEntryId must be
            // passed as Long objects.
            int row = Integer.parseInt((String)showParameter.getCustomParam("row"));
            int col = Integer.parseInt((String)showParameter.getCustomParam("col"));
            long rptId = (Long)showParameter.getCustomParam("rptId");
            long rptEntryId = (Long)showParameter.getCustomParam("rptEntryId");
            // Checks the collect task's sumreport permission item. On denial the message includes
            // the item name from the pair's right value, and nothing is opened.
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_collecttask", DetailFillPermitemEnum.sumreport.getPermItemId());
            if (!permission.getKey()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_40",
                        "sihc-soehrr-formplugin", new Object[0]), permission.getRight()));
                return;
            }
            // Passes the cell as "row:col", e.g. row 3 and column 5 give "3:5", which
            // beforeLinkCheck compares against the cells the user has edited.
            if (!beforeLinkCheck(fillTaskId, row +":" + col, insteadunit)){
                return;
            }
            //获取快速填充对象
            List<DynamicObject> rapidAccessList = RapidAccessService.ins().queryByRepConfId(rptId, rptEntryId);
            // Missing rapid-access or reverse-check configuration ends the click silently; only
            // the first configuration found is used.
            if (CollectionUtils.isEmpty(rapidAccessList)) {
                return;
            }
            RapidAccessDto rapidAccessDto = new RapidAccessDto();
            rapidAccessDto.dyConvert2Dto(rapidAccessList.get(0));

            //获取反查对象
            List<DynamicObject> reverseCheckList = ReverseCheckService.ins().queryByRepConfId(rptId, rptEntryId);
            if (CollectionUtils.isEmpty(reverseCheckList)) {
                return;
            }
            ReverseCheckDto reverseCheckDto = new ReverseCheckDto();
            reverseCheckDto.dyConvert2Dto(reverseCheckList.get(0));

            // fillArea is passed for both area arguments.
            RptInfoByFillTask rptInfoByFillTask = new RptInfoByFillTask(fillTaskId,(String)showParameter.getCustomParam("fillArea"), (String)showParameter.getCustomParam("fillArea"));
            // Fetches the current value of this single cell for the clicked task; the value is
            // handed to the reverse-check list.
            String value = FastAutoFillService.ins().fastFillCellQueryData(rapidAccessDto, rptInfoByFillTask, fillTaskId,
                    new int[]{row},
                    new int[]{col});

            // from is set on this form's own show parameter before the list opens, marking the
            // source as SUM.
            this.getView().getFormShowParameter().setCustomParam("from", RCheckSourceEnum.SUM.getName());
            ReverseCheckService.ins().showReverseCheckF7List(this.getView(), fillTaskId, rapidAccessDto,
                    reverseCheckDto, new int[]{row},
                    new int[]{col}, entryentity.get(clickRowIndex).getString("fillorg.name"),
                    (String) showParameter.getCustomParam("rptName"), value);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // viewfilltask needs the traceview permission on fill tasks; without it the operation is
        // cancelled, so afterDoOperation does not open the task.
        if ("viewfilltask".equals(operateKey)){
            //鉴权
            String permItemId = DetailFillPermitemEnum.getPermItemIdByOperateKey("traceview");
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", permItemId);
            if (!permission.getKey()) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25",
                        "sihc-soehrr-formplugin", new Object[0]), permission.getRight()));
                args.setCancel(true);
            }
        }else if ("viewrevdata".equals(operateKey)){
            // viewrevdata checks the sumreport permission first and returns early when it is
            // denied, so the edit check below runs only for permitted users.
            String permItemId = DetailFillPermitemEnum.getPermItemIdByOperateKey("sumreport");
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_collecttask", permItemId);
            if (!permission.getKey()) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_40",
                        "sihc-soehrr-formplugin", new Object[0]), permission.getRight()));
                args.setCancel(true);
                return ;
            }
            // When the system parameter allows reverse check, edited cells do not block viewing;
            // only when it disallows are the tasks checked.
            boolean allowReverseCheck = SYSTEMPARAM_SERVICE.getAllowReverseCheck();
            //如果参数不允许，检查是否存在填报单位数据修改。
            if (!allowReverseCheck && checkUpdateCell()) {
                getView().showTipNotification(ResManager.loadKDString("存在填报单位数据被修改，不支持查看明细数据。", "FillTaskListPlugin_43",
                        "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Asks whether any task without insteadunit has an edited cell at the caller's row and col in
     * the rptNum report.
     */
    private boolean checkUpdateCell() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return new FillByUserInputService().hasUpdateCell(getNoInsteadunitTask(), (String)formShowParameter.getCustomParam("rptNum"), Integer.parseInt((String)formShowParameter.getCustomParam("row")), Integer.parseInt((String)formShowParameter.getCustomParam("col")));
    }

    private List<Long> getNoInsteadunitTask(){
        // Returns the filltaskid of every grid row whose insteadunit is null, in grid order; the
        // list is empty when every row has one.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        return entrys.stream().filter(item -> Objects.isNull(item.get("insteadunit"))).map(item->item.getLong("filltaskid")).collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("viewfilltask".equals(operateKey)){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // Uses the first selected row only, and reloads the fill task by id instead of taking
            // it from the grid.
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchSettingPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                return;
            }
            Long taskId = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rows[0]).getLong("filltaskid");
            DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(taskId);
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("soehrr_filltask");
            showParameter.setPkId(fillTask.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String taskStatus = fillTask.getString("taskstatus");
            String billStatus = fillTask.getString("billstatus");
            // taskstatus "B" opens the task in EDIT status. Otherwise billstatus "F" or "H" opens
            // it with AUDIT bill status, and any other combination keeps the parameter's default
            // status.
            if ("B".equals(taskStatus)){
                showParameter.setStatus(OperationStatus.EDIT);
            }else if ("F".equals(billStatus)||"H".equals(billStatus)){
                showParameter.setBillStatus(BillOperationStatus.AUDIT);
            }
            // The loaded task is also passed serialized as Base64. from is set to TRACE,
            // fillTaskTraceList to true, and the form is marked with right, so the traceview check
            // in beforeDoOperation is the gate.
            showParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
            showParameter.setCaption(ResManager.loadKDString("数据填报任务-", "FillTaskListPlugin_9", "sihc-soehrr-formplugin", new Object[0])+fillTask.getString("name"));
            showParameter.setCustomParam("from", RCheckSourceEnum.TRACE.getName());
            showParameter.setHasRight(true);
            showParameter.setCustomParam("fillTaskTraceList", true);
            getView().showForm(showParameter);
        }else if ("viewrevdata".equals(operateKey)){
            // 反查
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            int row = Integer.parseInt((String)showParameter.getCustomParam("row"));
            int col = Integer.parseInt((String)showParameter.getCustomParam("col"));
            long rptId = (Long)showParameter.getCustomParam("rptId");
            long rptEntryId = (Long)showParameter.getCustomParam("rptEntryId");
            //获取快速填充对象
            List<DynamicObject> rapidAccessList = RapidAccessService.ins().queryByRepConfId(rptId, rptEntryId);
            if (CollectionUtils.isEmpty(rapidAccessList)) {
                return;
            }
            RapidAccessDto rapidAccessDto = new RapidAccessDto();
            rapidAccessDto.dyConvert2Dto(rapidAccessList.get(0));

            //获取反查对象
            List<DynamicObject> reverseCheckList = ReverseCheckService.ins().queryByRepConfId(rptId, rptEntryId);
            if (CollectionUtils.isEmpty(reverseCheckList)) {
                return;
            }
            ReverseCheckDto reverseCheckDto = new ReverseCheckDto();
            reverseCheckDto.dyConvert2Dto(reverseCheckList.get(0));

            // Rows with insteadunit are excluded, and if none remain only a tip is shown. The
            // remaining task ids go through lastStageQuoteFillTasks, and that result is what the
            // summary list receives.
            List<Long> noInsteadTask = getNoInsteadunitTask();
            if (CollectionUtils.isEmpty(noInsteadTask)){
                this.getView().showTipNotification(ResManager.loadKDString("“代填单位”不支持反查明细数据。", "PenetrateViewPlugin_1",
                        "sihc-soehrr-formplugin", new Object[0]));
                return;
            }
            List<Long> quotedFillTaskIds = FillTaskLinkTableHelper.lastStageQuoteFillTasks(noInsteadTask);
            // Sets the same SUM source mark as the link path before the list opens.
            this.getView().getFormShowParameter().setCustomParam("from", RCheckSourceEnum.SUM.getName());
            // The org name shown comes from the first grid row, not from a selected row.
            ReverseCheckService.ins().showReverseCheckF7List4Summary(this.getView(), rapidAccessDto, reverseCheckDto,
                    quotedFillTaskIds, (String)showParameter.getCustomParam("fillArea"),
                    new int[]{row}, new int[]{col},
                    entryentity.get(0).getString("fillorg.name"),
                    (String)showParameter.getCustomParam("rptName"));
        }
    }
    /**
     * Returns false and shows a tip when the clicked row has an insteadunit. It also returns false
     * when the system parameter disallows reverse check and cellStr is among the cells the user
     * has edited in that task's rptNum sheet. Otherwise it returns true.
     */
    private boolean beforeLinkCheck(long fillTaskId, String cellStr, Object insteadunit) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //反查前检查
        if (Objects.nonNull(insteadunit)){
            this.getView().showTipNotification(ResManager.loadKDString("“代填单位”不支持反查明细数据。", "PenetrateViewPlugin_1",
                    "sihc-soehrr-formplugin", new Object[0]));
            return false;
        }
        boolean allowReverseCheck = SYSTEMPARAM_SERVICE.getAllowReverseCheck();
        if (!allowReverseCheck) {
            FillByUserInputService fillByUserInputService = new FillByUserInputService();
            List<Cell> userInputCells = fillByUserInputService.getCurrentSheetCell(fillTaskId,
                    (String) showParameter.getCustomParam("rptNum"));
            // Matching is by string, so cellStr must have the same form that Cell.getRowAndCol
            // produces.
            List<String> userInputStrPoints = userInputCells.stream()
                    .map(Cell::getRowAndCol)
                    .collect(Collectors.toList());
            boolean userInputContains = userInputStrPoints.contains(cellStr);
            // 单元格数据已被修改时不允许查看明细
            if (userInputContains) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已经被修改，不支持反查明细数据。", "FillTaskCallBackHandler_0",
                        "sihc-soehrr-business", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
