/*
 * Drives a dialog that composes and sends notification messages for a collection task and its fill
 * tasks. It runs in one of four modes, read from the "parameteroptype" custom parameter: publish,
 * timed_publish, urgent and repulse. Before binding, it shows the mode's buttons, builds one entry
 * row per fill task with default notifiers, picks a default message template and copies that
 * template's channels and bodies into the form. The "send" operation is checked step by step in
 * beforeDoOperation; after a successful send, afterDoOperation re-queries the fill tasks by status
 * and either sends the messages or, for timed_publish, stores them on the fill tasks. Preview,
 * variable labels, close handling and urge throttling share state through the page cache, an app
 * cache and a distributed cache.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soebs.business.service.message.ICustomMessageService;
import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.business.form.SoeAbstractFormPlugin;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;
import kd.sihc.soebs.business.queryservice.MsgTemplateQueryService;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.common.constants.MsgTemplateConstants;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;
import kd.sihc.soehrr.business.application.MsgSendService;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.common.constants.MsgOperateKeyConstants;
import kd.sihc.soehrr.common.constants.MsgSendConstants;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.lang3.ObjectUtils;

public class MsgSendPlugin extends SoeAbstractFormPlugin implements BeforeF7SelectListener, MsgSendConstants,
        MsgTemplateConstants, MsgOperateKeyConstants {

    private static final Log LOG = LogFactory.getLog(MsgSendPlugin.class);
    /**
     * Used by closedCallBack to load full employee objects from the ids the notifier picker
     * returns, so each selected person is stored as a complete object in a row's notifier
     * collection.
     */
    private static final HRBaseServiceHelper hrpiemployee = new HRBaseServiceHelper("hrpi_employeef7query");
    private static final CollectTaskQueryService collectTaskQueryService = new CollectTaskQueryService();
    private static final FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
    private static final FillUnitPalnQueryService fillUnitPalnQueryService = new FillUnitPalnQueryService();
    private static final TempManageQueryService TEMP_MANAGE_QUERY_SERVICE = new TempManageQueryService();
    private static final MsgTemplateQueryService MSG_TEMPLATE_QUERY_SERVICE = new MsgTemplateQueryService();
    private static final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();
    private final MsgSendService msgSendService = MsgSendService.getInstance();

    /**
     * Sessionless distributed cache in a region named after this class. It is shared by every user
     * and session, so an urge by one user throttles the same fill task for everyone until the
     * entry expires.
     */
    private final DistributeSessionlessCache urgingCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(MsgSendPlugin.class.getName());
    /**
     * Prefix joined with a fill task id to form one cache key per task; for example, task 123
     * gives "urgingFillTaskId_123". afterDoOperation writes these keys and checkUrgentTime reads
     * them.
     */
    private static final String URGING_CACHE_KEY = "urgingFillTaskId_";
    /**
     * Lifetime in seconds of each urge marker. 300 seconds is the five-minute wait that the "too
     * frequent" tip in checkUrgentTime asks the user to observe.
     */
    private static final int URGING_TIMEOUT = 300;

    /**
     * Maps a mode to the number passed to queryMsgTemplate, both in the template picker and when
     * the default template is chosen. publish and timed_publish share one value, so they offer the
     * same templates. A mode that is not in the map yields null for that argument.
     */
    public static Map<String, Long> STATUS_NUMBER_MAPPING = Maps.newHashMapWithExpectedSize(5);

    static {
        STATUS_NUMBER_MAPPING.put("publish", 4010L);
        STATUS_NUMBER_MAPPING.put("timed_publish", 4010L);
        STATUS_NUMBER_MAPPING.put("urgent", 4020L);
        STATUS_NUMBER_MAPPING.put("repulse", 4030L);
    }

    /**
     * Replaced with a fresh map every time a preview is built in executePreOperation, and read
     * only there, so it never carries values from one preview to the next.
     */
    private Map<String, String> labelVariableMap = Maps.newHashMap();

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Both the preview label and the vector icon run the same preview path in click.
        this.addClickListeners(new String[]{"previewlbl", "vectorap"});
        // The template field and the notifier field share this plugin as their F7 listener;
        // beforeF7Select tells them apart by property name.
        BasedataEdit msgTem = this.getControl("msgtemplate");
        msgTem.addBeforeF7SelectListener(this);
        BasedataEdit msgnotifier = getView().getControl("msgnotifier");
        msgnotifier.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        String opType = (String) formShowParameter.getCustomParam("parameteroptype");
        // The dialog's caption is taken from the MsgSendNameEnum entry for the mode. It is set
        // before the form opens, so the title matches the operation from the start.
        formShowParameter.setCaption(MsgSendNameEnum.valueByKey(opType).getDesc());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The order matters. Entry rows and notifiers are built first, then a default template is
        // written into the model, and only then does setMesModule read that template. If
        // setMesModule ran earlier, it would see no template and would clear all channels and
        // bodies.
        String opType = (String) this.getView().getFormShowParameter().getCustomParam("parameteroptype");
        setVisible(opType);
        setMsgnotifierEntity(opType);
        setDefTemplate(opType);
        setMesModule();
    }

    @ExcludeGeneratedReport
    private void setVisible(String opType) {
        // Button visibility per mode: timed_publish shows only "save", repulse shows only
        // "besure", and every other mode, including an unknown one, shows only "send".
        if ("timed_publish".equals(opType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"save"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"send", "besure"});
        } else if ("repulse".equals(opType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"besure"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"send", "save"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"save", "besure"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"send"});
        }
    }

    @ExcludeGeneratedReport
    private void setMsgnotifierEntity(String opType) {
        // In the publish modes, "id" holds a single collection task id, and all of that task's
        // fill tasks receive rows through setEntryEntityNotifiers. A null result from the fill
        // task query leaves the entry empty.
        if ("publish".equals(opType) || "timed_publish".equals(opType)) {
            Long collectId = (Long) getView().getFormShowParameter().getCustomParam("id");
            DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(collectId);
            DynamicObject[] fillTasks = fillTaskQueryService.queryALlFillTasks(collectId);
            if (fillTasks == null) {
                return;
            }

            msgSendService.setEntryEntityNotifiers(fillTasks, collectTask, getView());
        } else if ("urgent".equals(opType)) {
            // In urgent mode, "id" holds a list of fill task ids. Each fill task's "solution"
            // points to its collection task, and the whole batch of collection tasks is passed to
            // setEntryEntityNotifiers together with the fill tasks.
            List<Long> fillTaskIds = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
            DynamicObject[] fillTasks = fillTaskQueryService.queryFillTasks(fillTaskIds.toArray());
            List<Long> collectTaskIds = Arrays.stream(fillTasks).map(fillTask -> fillTask.getLong("solution")).collect(Collectors.toList());
            DynamicObject[] collectTasks = collectTaskQueryService.getCollectAllPropertyTaskByIds(collectTaskIds);

            msgSendService.setEntryEntityNotifiers(fillTasks,collectTasks,getView());
            // Only fill tasks in status "C" that have a report person are collected, keyed by fill
            // task id. In the loop below, those rows have their default notifiers replaced by that
            // single person. All other rows keep the notifiers set by setEntryEntityNotifiers.
            Map<Long, DynamicObject> reportperson = Arrays.stream(fillTasks)
                    .filter(fillTask -> "C".equals(fillTask.getString("taskstatus")))
                    .filter(fillTask -> !HRObjectUtils.isEmpty(fillTask.getDynamicObject("reportperson")))
                    .collect(Collectors.toMap(fillTask -> fillTask.getLong("id"),
                            fillTask -> fillTask.getDynamicObject("reportperson")));

            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("msgnotifier");
                // Rows are matched to fill tasks through the "filltaskid" field, which
                // setEntryEntityNotifiers is expected to have filled for every row.
                if (reportperson.containsKey(dynamicObject.getLong("filltaskid"))) {
                    dynamicObjectCollection.clear();
                    if (!HRObjectUtils.isEmpty(reportperson.get(dynamicObject.getLong("filltaskid")))) {
                        DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                        msgnotifier.set("fbasedataid", reportperson.get(dynamicObject.getLong("filltaskid")));
                    }
                }
            }
        } else if ("repulse".equals(opType)) {
            // In repulse mode, "id" holds one fill task id. Exactly one row is created at index 0
            // and filled with that task's id and units. Its report person, if present, becomes the
            // only notifier.
            Long fillTaskId = (Long) getView().getFormShowParameter().getCustomParam("id");
            DynamicObject fillTask = fillTaskQueryService.queryFillTask(fillTaskId);
            getModel().createNewEntryRow("entryentity");
            getModel().setValue("filltaskid", fillTask.getLong("id"), 0);
            getModel().setValue("insteadunit", fillTask.getDynamicObject("insteadunit"), 0);
            getModel().setValue("exeunit", fillTask.getDynamicObject("exeunit"), 0);
            // Reads the notifier collection of row 0 straight from the data entity, so the person
            // is appended to the row that was just created.
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                    .get(0).getDynamicObjectCollection("msgnotifier");
            if (fillTask.getDynamicObject("reportperson") != null) {
                DynamicObject msgnotifier = dynamicObjectCollection.addNew();
                msgnotifier.set("fbasedataid", fillTask.getDynamicObject("reportperson"));
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获得字段
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String opType = (String) this.getView().getFormShowParameter().getCustomParam("parameteroptype");

        //消息模板  下拉过滤
        if (HRStringUtils.equals("msgtemplate", fieldKey)) {
            // The template picker offers only templates that pass the base-data filter for the
            // user's permitted orgs and match the mode's number from STATUS_NUMBER_MAPPING.
            List<Long> userOrgFilter = getUserOrgFilter();
            List<Long> tempIds = new ArrayList<>(16);
            if (userOrgFilter != null) {
                //获取业务范围过滤条件 (管理范围过滤条件)
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
                //查询符合条件的 消息模板
                DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));
                tempIds = Arrays.stream(result).map(res -> res.getLong("id")).collect(Collectors.toList());
            }
            // This filter is added in every case. When the permission lookup returns null, tempIds
            // stays empty, so "id in []" matches no template and the picker opens empty.
            QFilter qFilter = new QFilter("id", "in", tempIds);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
        if (HRStringUtils.equals("msgnotifier", fieldKey)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Registers a close callback tagged "msgnotifier", so the picker's selection comes
            // back to closedCallBack under that action id.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "msgnotifier"));
        }

    }

    //消息通知人选择后的回调
    @ExcludeGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("msgnotifier".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Keeps at most 10 people by dropping extra selections from the end. For example, with
            // 13 rows, needRemoveTotal is 3, the loop runs i = 10..12 and removes the last three,
            // leaving the first ten and showing a tip.
            if (returnData.size() > 10) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = returnData.size() - 10;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                getView().showTipNotification(ResManager.loadKDString("最多可以选择10位通知人。", "MsgSendPlugin_0",
                        "sihc-soehrr-formplugin", new Object[0]));
            }
            // Each selected row's primary key is taken as a Long employee id. These ids are then
            // used in the "in" filter below.
            List<Long> employeeIds = returnData.stream().map(obj -> (Long) obj.getPrimaryKeyValue())
                    .collect(Collectors.toList());

            EntryGrid entryGrid = this.getControl("entryentity");
            // Only the first selected grid row receives the result. Its notifier collection is
            // cleared and refilled with the loaded employees, so a new pick replaces that row's
            // earlier notifiers rather than adding to them.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection msgnotifier = entryentity.get(selectRows[0]).getDynamicObjectCollection("msgnotifier");
            DynamicObject[] employees = hrpiemployee.loadDynamicObjectArray(new QFilter("id", "in", employeeIds).toArray());
            msgnotifier.clear();
            Arrays.stream(employees).forEach(dynamicObject -> {
                DynamicObject obj = msgnotifier.addNew();
                obj.set("fbasedataid", dynamicObject);
            });
            // Refreshes the grid so the replaced notifiers show without a reload.
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String opType = (String) getView().getFormShowParameter().getCustomParam("parameteroptype");

        //发送前校验
        if ("send".equals(operateKey)) {
            if ("repulse".equals(opType)) {
                // In repulse mode a blank reject reason cancels the send; the field is reset to ""
                // before returning.
                String rejectreason = getModel().getValue("rejectreason").toString();
                if (HRStringUtils.isEmpty(rejectreason)) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“打回原因”。", "MsgSendPlugin_16",
                            "sihc-soehrr-formplugin", new Object[0]));
                    getModel().setValue("rejectreason", "");
                    args.setCancel(true);
                    return;
                }

            }

            // When "isreject" is false, only the permission check runs and all content checks are
            // skipped; afterDoOperation also returns early in this case without sending anything.
            boolean isRejectMsg = (boolean) getModel().getValue("isreject");

            if (!isRejectMsg) {
                if (checkAuthor(args)) {
                    args.setCancel(true);
                    return;
                }
                return;
            }

            DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<String> error = Lists.newArrayListWithCapacity(16);
            for (DynamicObject entry : entryentity) {
                DynamicObjectCollection msgnotifier = entry.getDynamicObjectCollection("msgnotifier");
                // Every row with more than 10 notifiers is named in a single tip, using the
                // substitute unit's name when it is present and the executing unit's name
                // otherwise. For example, two such rows give “A”、“B” inside one message.
                if (msgnotifier.size() > 10) {
                    String insteadunit = entry.getString("insteadunit.name");
                    String orgname = entry.getString("exeunit.name");
                    String mess = insteadunit == null ? orgname : insteadunit;
                    mess = '“' + mess + '”';
                    error.add(mess);
                }
            }
            if (error.size() > 0) {
                getView().showTipNotification(ResManager.loadKDString("每个填报单位最多可以选择10位消息通知人：填报单位%s超出限制，请重新选择。",
                        "MsgSendPlugin_22",
                        "sihc-soehrr-formplugin", new Object[]{String.join("、", error.toArray(new String[0]))}));
                args.setCancel(true);
                return;
            }


            // A null result means the email body is over 10000 characters; checkRichTextEditor has
            // already shown the error.
            RichTextEditor emailRichText = checkRichTextEditor();
            if (emailRichText == null) {
                args.setCancel(true);
                return;
            }

            if (checkManRecord()) {
                args.setCancel(true);
                return;
            }

            boolean emailBool = this.getView().getModel().getDataEntity().getBoolean("email");
            boolean smsBool = this.getView().getModel().getDataEntity().getBoolean("sms");
            boolean sysBool = this.getView().getModel().getDataEntity().getBoolean("sys");

            // At least one of email, SMS and system message must be ticked.
            if (!emailBool && !smsBool && !sysBool) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写通知方式。", "MsgSendPlugin_1",

                        "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            RichTextEditor email = getView().getControl("emailtemplate");

            String sms = this.getView().getModel().getDataEntity().getString("smstemplate");
            String sys = this.getView().getModel().getDataEntity().getString("systemplate");
            boolean hasEmptyBody = false;
            // 正文不能为空
            int num = 0;
            // Counts every ticked channel whose body is empty. For example, email and system
            // ticked with both bodies empty gives num 2 and the message that includes the count,
            // while exactly one empty body gives the plain message. Unticked channels are never
            // counted.
            if (emailBool) {
                if (email == null || HRStringUtils.isEmpty(email.getText())) {
                    hasEmptyBody = true;
                    num++;
                }
            }
            if (smsBool) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(sms)) {
                    hasEmptyBody = true;
                    num++;
                }
            }
            if (sysBool) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(sys)) {
                    hasEmptyBody = true;
                    num++;
                }
            }

            if (hasEmptyBody) {
                String message;
                if (num > 1) {
                    message = String.format(
                            ResManager.loadKDString("请按要求填写“正文（%s）”。", "MsgSendPlugin_7",
                                    "sihc-soehrr-formplugin", new Object[0]), num);
                } else {
                    message = ResManager.loadKDString("请按要求填写“正文”。", "MsgSendPlugin_2",
                            "sihc-soehrr-formplugin", new Object[0]);
                }
                getView().showTipNotification(message);
                args.setCancel(true);
                return;
            }

            // checkAuthor returns true when the user lacks the function permission or the org
            // scope for this task, and that blocks the send.
            if (checkAuthor(args)) {
                args.setCancel(true);
                return;
            }
            // 重复点击
            if ("urgent".equals(opType)) {
                // The rows' fill task ids are re-queried with the urgent status filter ("A" or
                // "C"). The send is blocked if any of the returned tasks still has an unexpired
                // urge marker.
                DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                List<Long> fillTaskIds = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("filltaskid")).collect(Collectors.toList());
                DynamicObject[] fillTasks = getDynamicObjects(fillTaskIds, opType);

                if (checkUrgentTime(fillTasks)) {
                    args.setCancel(true);
                }
            }
        }
    }

    @ExcludeGeneratedReport
    private boolean checkAuthor(BeforeDoOperationEventArgs args) {
        String opType = (String) getView().getFormShowParameter().getCustomParam("parameteroptype");
        DynamicObject collectTaskInfo = null;
        if ("publish".equals(opType) || "timed_publish".equals(opType)) {
            Long collectId = (Long) getView().getFormShowParameter().getCustomParam("id");
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(collectId);
            if (!checkPermission("soehrr_collecttask", "1CAAHEJOTG0U",
                    this.getView().getFormShowParameter().getCheckRightAppId())) {
                String noAuthority = ResManager.loadKDString("无“采集任务”的“发布”权限，请联系管理员。",
                        "MsgSendPlugin_17",
                        "sihc-soehrr-formplugin", new Object[0]);
                getView().showErrorNotification(noAuthority);
                return true;
            }
        } else if ("urgent".equals(opType)) {
            List<Long> fillTaskIds = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
            DynamicObject[] fillTasks = fillTaskQueryService.queryFillTasks(fillTaskIds.toArray());
            // Only the first fill task's collection task is loaded, so in a batch urge the org
            // scope is checked against that one collection task.
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(fillTasks[0].getLong("solution"));
            if (!checkPermission("soehrr_filltask", "36=W+RGAXXXV",
                    this.getView().getFormShowParameter().getCheckRightAppId())) {
                String noAuthority = ResManager.loadKDString("无“填报任务”的“催办”权限，请联系管理员。",
                        "MsgSendPlugin_18",
                        "sihc-soehrr-formplugin", new Object[0]);
                getView().showErrorNotification(noAuthority);
                return true;
            }
        } else if ("repulse".equals(opType)) {
            Long fillTaskId = (Long) getView().getFormShowParameter().getCustomParam("id");
            DynamicObject fillTask = fillTaskQueryService.queryFillTask(fillTaskId);
            collectTaskInfo = collectTaskQueryService.getCollectAllPropertyTaskById(fillTask.getLong("solution"));
            if (!checkPermission("soehrr_filltask", "4730fc9f000000ae",
                    this.getView().getFormShowParameter().getCheckRightAppId())) {
                String noAuthority = ResManager.loadKDString("无“填报任务”的“打回”权限，请联系管理员。",
                        "MsgSendPlugin_19",
                        "sihc-soehrr-formplugin", new Object[0]);
                getView().showErrorNotification(noAuthority);
                return true;
            }
        }

        // Org scope is checked only when a collection task was loaded. checkPerm returns true when
        // access is allowed, so the result is inverted to keep this method's "true blocks"
        // meaning.
        if (collectTaskInfo != null) {
            return !checkPerm(collectTaskInfo);
        }
        return false;
    }

    // 检查权限
    private boolean checkPermission(String pageNum, String permItem, String appId) {
        // An empty app id falls back to "soehrr". The app id actually used is logged before the
        // permission check runs for the current user.
        String finalAppId = HRStringUtils.isEmpty(appId) ? "soehrr" : appId;
        LOG.info("MsgSendPlugin.checkPermission appId: {}", finalAppId);
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), finalAppId, pageNum, permItem);
    }

    // 检查用户是否存在权限
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        // Checks two layers. First, the admin orgs for field "disunit" of soehrr_collecttask are
        // checked against the task's disunit. Second, the user's permitted orgs are checked
        // against the task's org. Full-org permission in the first layer returns true at once and
        // skips the second layer. An empty result skips only its own layer. A failure names the
        // missing org.
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit",
                getView().getFormShowParameter().getCheckRightAppId());

        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper
                .getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的权限，请联系管理员。",
                                "CollectTaskPlugin_29", "sihc-soehrr-formplugin", new Object[0]),
                        disUnit.getLocaleString("name")));
                return false;
            }
        }
        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的权限，请联系管理员。",
                        "CollectTaskPlugin_29", "sihc-soehrr-formplugin", new Object[0]), org.getLocaleString("name")));
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // Runs only after a successful "send"; other operations and failed results fall through
        // untouched.
        if ("send".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {

            String opType = (String) getView().getFormShowParameter().getCustomParam("parameteroptype");

            // Marks the page as sent, so beforeClosed does not reopen the detail page with "close"
            // when this dialog closes.
            getPageCache().put("cacheidf", "1");

            // With "isreject" false, nothing is queried or sent, and no success notice is shown.
            boolean isRejectMsg = (boolean) getModel().getValue("isreject");

            if (!isRejectMsg) {
                return;
            }

            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            // Ids are taken from the rows as they stand now, so notifier or row changes made in
            // the dialog are reflected.
            List<Long> fillTaskIds = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("filltaskid")).collect(Collectors.toList());

            // 获取填报任务List
            DynamicObject[] fillTasks = getDynamicObjects(fillTaskIds, opType);

            String customParam = (String) getView().getFormShowParameter().getCustomParam("page");
            // The status-filtered query in getDynamicObjects drops tasks whose status changed
            // after the dialog opened. When none remain, a mode-specific tip goes to the page that
            // opened the dialog: the parent for publish and repulseDetails, the grandparent for
            // urgent and list repulse. A publish started from publishDetails opens the detail page
            // with "error". timed_publish reaches the generic "data changed" tip.
            if (fillTasks == null || fillTasks.length == 0) {
                if ("publish".equals(opType)) {
                    if ("publishDetails".equals(customParam)) {
                        showDataReportTaskPage("error", opType);
                        return;
                    }
                    if (getView().getParentView() != null) {
                        getView().getParentView().showTipNotification(ResManager.loadKDString("仅“待上报”的填报任务，允许“发送消息”。",
                                "MsgSendPlugin_8",
                                "sihc-soehrr-formplugin", new Object[0]));
                        getView().sendFormAction(getView().getParentView());
                    }
                    return;
                } else if ("urgent".equals(opType)) {
                    if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
                        getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("仅“待上报”、“已打回”的填报任务允许催办。",
                                "MsgSendPlugin_9",
                                "sihc-soehrr-formplugin", new Object[0]));
                        getView().sendFormAction(getView().getParentView().getParentView());
                    }
                    return;
                } else if ("repulse".equals(opType)) {
                    if ("repulseDetails".equals(customParam)) {
                        if (getView().getParentView() != null) {
                            getView().getParentView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许打回。",
                                    "MsgSendPlugin_10",
                                    "sihc-soehrr-formplugin", new Object[0]));
                            getView().sendFormAction(getView().getParentView());
                            // Sets "Prompt" to "1" after the tip, on both repulse paths.
                            this.getView().getFormShowParameter().setCustomParam("Prompt", "1");
                        }
                        return;
                    } else {
                        if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
                            getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许打回。",
                                    "MsgSendPlugin_10",
                                    "sihc-soehrr-formplugin", new Object[0]));
                            getView().sendFormAction(getView().getParentView().getParentView());
                            this.getView().getFormShowParameter().setCustomParam("Prompt", "1");
                        }
                        return;
                    }
                }
                if (getView().getParentView() != null) {
                    getView().getParentView().showTipNotification(ResManager.loadKDString("数据已发送变化，请重新操作。",
                            "MsgSendPlugin_11",
                            "sihc-soehrr-formplugin", new Object[0]));
                }
                return;
            }
            // 发送条件满足
            List<MessageContentDO> messageContentDOList = msgSendService.setMsgContentDO(fillTasks, getView());

            // timed_publish sends nothing now. Contents are grouped by the first business object
            // id, each fill task's own list is serialized to JSON into "msgcontent_tag", and all
            // tasks are saved in one update.
            if ("timed_publish".equals(opType)) {
                Map<Long, List<MessageContentDO>> messageContentDOMap = messageContentDOList.stream()
                        .collect(Collectors.groupingBy(messageContentDO -> (Long) messageContentDO.getBusObjId().get(0)));
                for (DynamicObject fillTask : fillTasks) {
                    List<MessageContentDO> messageContentDOS = messageContentDOMap.get(fillTask.getLong("id"));
                    String msgContent = JSON.toJSONString(messageContentDOS);
                    fillTask.set("msgcontent_tag", msgContent);
                }
                FillTaskService.ins().updateFillTask(fillTasks);
            } else {
                // The other modes send at once. Urging then stores a marker per fill task for
                // URGING_TIMEOUT seconds; for example, after urging task 123, checkUrgentTime
                // blocks it for the next 300 seconds.
                ReminderMessageService.batchSendMessage(messageContentDOList);
                if ("urgent".equals(opType)) {
                    for (DynamicObject fillTask : fillTasks) {
                        urgingCache.put(URGING_CACHE_KEY + fillTask.getLong("id"), "1", URGING_TIMEOUT);
                    }
                }
            }


            // Routes the success notice. urgent and list repulse notify the grandparent page.
            // publish, timed_publish and repulseDetails notify the parent page, except that a
            // publish started from publishDetails opens the detail page with "success".
            if (!"publish".equals(opType) && !"timed_publish".equals(opType) && !("repulse".equals(opType) && "repulseDetails".equals(customParam))) {
                if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
                    getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("%1$s成功。",
                            "MsgSendPlugin_12",
                            "sihc-soehrr-formplugin", new Object[]{MsgSendNameEnum.valueByKey(opType).getVlaue()}));
                    getView().sendFormAction(getView().getParentView().getParentView());
                }
            } else {
                if ("publishDetails".equals(customParam)) {
                    showDataReportTaskPage("success", opType);
                } else {
                    if (getView().getParentView() != null) {
                        getView().getParentView().showSuccessNotification(ResManager.loadKDString("%1$s成功。",
                                "MsgSendPlugin_12",
                                "sihc-soehrr-formplugin", new Object[]{MsgSendNameEnum.valueByKey(opType).getVlaue()}));
                        getView().sendFormAction(getView().getParentView());
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // An empty "cacheidf" means no successful send happened in this dialog. In the publish
        // modes started from publishDetails, closing the dialog therefore reopens the detail page
        // with "close".
        String cacheidf = getPageCache().get("cacheidf");
        if (HRStringUtils.isEmpty(cacheidf)) {
            String opType = (String) this.getView().getFormShowParameter().getCustomParam("parameteroptype");
            String customParam = (String) getView().getFormShowParameter().getCustomParam("page");
            if (("publish".equals(opType) || "timed_publish".equals(opType)) && "publishDetails".equals(customParam)) {
                showDataReportTaskPage("close", opType);
            }
        }
    }

    @ExcludeGeneratedReport
    private void showDataReportTaskPage(String successIdf, String opType) {
        // Only called in the publish modes, where "id" holds the collection task id; that task's
        // name completes the tab caption.
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("id");
        DynamicObject dynamicObject = collectTaskQueryService.getCollectTask(taskId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // The page id joins the form id, the task id and the global session id, so each task gets
        // one id per session. The outcome ("success", "error" or "close") is passed under the key
        // "successsIdf" exactly as spelled there, together with the mode.
        formShowParameter.setPageId("soehrr_clcttaskdet" + taskId + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0",
                "sihc-soehrr-formplugin", new Object[0]) + dynamicObject.getString("name"));
        formShowParameter.setCustomParam("id", taskId);
        formShowParameter.setCustomParam("successsIdf", successIdf);
        formShowParameter.setCustomParam("parameteroptype", opType);
        getView().showForm(formShowParameter);
    }

    // 校验催办是否满足5分钟
    @ExcludeGeneratedReport
    private Boolean checkUrgentTime(DynamicObject[] fillTasks) {
        // Stops at the first fill task that still has a marker: it shows the tip, pushes it to the
        // grandparent page and returns true. When no task has a marker, it returns false.
        for (DynamicObject fillTask : fillTasks) {
            String urgeMarker = urgingCache.get(URGING_CACHE_KEY + fillTask.getLong("id"));
            if (HRStringUtils.isNotEmpty(urgeMarker)) {
                getView().showTipNotification(ResManager.loadKDString("操作太频繁，请五分钟后再试。",
                        "MsgSendPlugin_13",
                        "sihc-soehrr-formplugin", new Object[0]));
                getView().sendFormAction(getView().getParentView().getParentView());
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the status filter by mode: timed_publish applies none, publish keeps "A", urgent
     * keeps "A" and "C", and repulse keeps "B". An unknown mode returns null, which
     * afterDoOperation treats like an empty result.
     */
    private DynamicObject[] getDynamicObjects(List<Long> fillTaskIds, String opType) {
        DynamicObject[] fillTasks = null;

        List<String> taskstatus = new ArrayList<>(8);

        if ("timed_publish".equals(opType)) {
            fillTasks = fillTaskQueryService.queryFillTasks(fillTaskIds.toArray());
        }
        if ("publish".equals(opType)) {
            taskstatus.add("A");
            fillTasks = fillTaskQueryService.queryCertificateById(fillTaskIds, taskstatus);
        }
        if ("urgent".equals(opType)) {
            taskstatus.add("A");
            taskstatus.add("C");
            fillTasks = fillTaskQueryService.queryCertificateById(fillTaskIds, taskstatus);
        }
        if ("repulse".equals(opType)) {
            taskstatus.add("B");
            fillTasks = fillTaskQueryService.queryCertificateById(fillTaskIds, taskstatus);
        }

        return fillTasks;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String name = propertyChangedArgs.getProperty().getName();
        // Changing the template reloads channels and bodies. Each channel tick shows or hides its
        // tab, and the email subject is required only while email is ticked.
        switch (name) { // CHECKSTYLE:OFF
            case "msgtemplate":
                setMesModule();
                break;
            case "email":
                boolean email = this.getView().getModel().getDataEntity().getBoolean("email");
                FieldEdit control = this.getView().getControl("emailtheme");
                if (email) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"ematabpage"});
                    control.setMustInput(true);
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"ematabpage"});
                    control.setMustInput(false);
                }
                break;
            case "sms":
                boolean sms = this.getView().getModel().getDataEntity().getBoolean("sms");
                if (sms) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"smstabpage"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"smstabpage"});
                }
                break;
            case "sys":
                boolean sys = this.getView().getModel().getDataEntity().getBoolean("sys");
                if (sys) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"systabpage"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"systabpage"});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Sets up the slide preview form first, then shows the publish notice when it applies.
        MsgTemplateFormService.setSlidePreviewForm(getView());
        publishSuccess();

    }

    private void publishSuccess() {
        String opType = (String) getView().getFormShowParameter().getCustomParam("parameteroptype");
        String customParam = (String) getView().getFormShowParameter().getCustomParam("page");
        // When the dialog is opened from publishDetails in a publish mode, it shows "published" as
        // soon as it binds.
        if (("publish".equals(opType) || "timed_publish".equals(opType)) && "publishDetails".equals(customParam)) {
            getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                    "MsgSendPlugin_15",
                    "sihc-soehrr-formplugin", new Object[0]));
        }
    }

    @ExcludeGeneratedReport
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        DynamicObject msgTempDynObj = getView().getModel().getDataEntity().getDynamicObject("msgtemplate");
        // The scene id is read before the key is checked, so every click needs it. It is 0 when no
        // template is chosen and is passed to the variable lookup in that case.
        Long useSceneId = msgTempDynObj != null ? msgTempDynObj.getDynamicObject("usescene").getLong("id") : 0L;
        // Preview first rejects an email body over 10000 characters, then fills the app cache in
        // executePreOperation, and only then opens the preview.
        if (control.getKey().equals("previewlbl") || control.getKey().equals("vectorap")) {
            RichTextEditor emailRichText = checkRichTextEditor();
            if (emailRichText == null) {
                return;
            }
            executePreOperation(emailRichText);
            MsgTemplateFormService.showSlidePreviewForm(getView());
        } else if (control.getKey().startsWith("labelemail_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            setRichTextClickLabel(dynamicObjects[0].getString("name"));
        } else if (control.getKey().startsWith("labelsms_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            setMultiTextClickLabel(dynamicObjects[0].getString("name"), "smstemplate");
        } else if (control.getKey().startsWith("labelsys_")) {
            String[] splitString = control.getKey().split("_");
            DynamicObject[] dynamicObjects = TEMP_MANAGE_QUERY_SERVICE.queryVariablesNameByField(splitString[1], useSceneId);
            setMultiTextClickLabel(dynamicObjects[0].getString("name"), "systemplate");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        //开头以 label 开头，代表时某个变量的标签
        if (key.startsWith("label")) {
            // Every key that starts with "label" is built on demand as a Vector with this plugin
            // as its click listener, so its clicks reach click.
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(getView());
            vector.addClickListener(this);
            args.setControl(vector);
        }
    }

    /**
     * 设置默认模板
     *
     * @param opType
     */
    private void setDefTemplate(String opType) {
        // Uses the same org filter and mode number as the template picker and takes the first
        // template returned. When none is returned, id 0 is written. When the permission lookup
        // returns null, the template value is left unchanged.
        List<Long> userOrgFilter = getUserOrgFilter();
        if (userOrgFilter != null) {
            //获取业务范围过滤条件 (管理范围过滤条件)
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soebs_msgtemplate", userOrgFilter, true);
            //查询符合条件的 消息模板
            DynamicObject[] result = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplate(qFilter, STATUS_NUMBER_MAPPING.get(opType));

            Long tempId = result.length > 0 ? result[0].getLong("id") : 0L;
            this.getView().getModel().setValue("msgtemplate", tempId);
        }
    }

    /**
     * Returns the ids of the user's permitted orgs (all orgs when the user holds every org), or
     * null when the lookup returns null. Both callers treat null as "no templates".
     */
    private List<Long> getUserOrgFilter() {
        //获取用户管理范围
        HasPermOrgResult result = PermissionServiceHelper
                .getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!Objects.isNull(result)) {
            // 拥有全部组织权限时不列出权限组织，取全部组织
            return result.hasAllOrgPerm() ? Arrays.stream(new HRBaseServiceHelper("bos_adminorg").query("id", null))
                    .map(org -> org.getLong("id")).collect(Collectors.toList()) : result.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 初始化邮件模块
     */
    private void setMesModule() {
        DynamicObject msgTem = this.getView().getModel().getDataEntity().getDynamicObject("msgtemplate");
        // With no template or no send channel, all three channels are unticked, the subject and
        // all bodies are cleared, the variable labels are cleared, the subject is made optional,
        // and the method returns before any label or tab handling.
        if (msgTem == null || msgTem.get("sendchannel") == null) {
            this.getView().getModel().setValue("email", Boolean.FALSE);
            this.getView().getModel().setValue("sms", Boolean.FALSE);
            this.getView().getModel().setValue("sys", Boolean.FALSE);

            this.getView().getModel().setValue("emailtheme", null);
            RichTextEditor emailRichText = this.getView().getControl("emailtemplate");
            emailRichText.setText(null);
            this.getView().getModel().setValue("smstemplate", null);
            this.getView().getModel().setValue("systemplate", null);

            MsgTemplateFormService.clearMsgTempVariablesLabelData(getView());
            FieldEdit control = this.getView().getControl("emailtheme");
            control.setMustInput(false);

            return;
        } else {
            this.getView().getModel().setValue("emailtheme", msgTem.getString("emailtheme"));
            // The email body is not stored on the template object, so it is queried separately by
            // template id. The subject and the SMS and system bodies are copied straight from the
            // template.
            String emailText = MSG_TEMPLATE_QUERY_SERVICE.queryMsgTemplateStyle(msgTem.getLong("id"));
            RichTextEditor emailRichText = this.getView().getControl("emailtemplate");
            emailRichText.setText(emailText);
            this.getView().getModel().setValue("smstemplate", msgTem.getString("smstemplate"));
            this.getView().getModel().setValue("systemplate", msgTem.getString("systemplate"));
        }

        DynamicObject useSceneDyn = msgTem.getDynamicObject("usescene");

        MsgTemplateFormService.updateMsgTempVariablesLabel(getView(), useSceneDyn);

        String value = msgTem.getString("sendchannel");

        // "sendchannel" is a comma list ending in a separator, so the last character is dropped
        // before splitting. For example, "0,2," becomes ["0","2"], which ticks email and system
        // but not SMS. All tabs are hidden and all ticks cleared first, so only the listed
        // channels remain on.
        List<String> sendChannels = Arrays.asList(value.substring(0, value.length() - 1).split(","));
        //查询模板的发送渠道
        this.getView().setVisible(Boolean.FALSE, new String[]{"ematabpage", "smstabpage", "systabpage"});
        this.getView().getModel().setValue("email", Boolean.FALSE);
        this.getView().getModel().setValue("sms", Boolean.FALSE);
        this.getView().getModel().setValue("sys", Boolean.FALSE);
        if (sendChannels.contains("0")) {
            this.getView().getModel().setValue("email", Boolean.TRUE);
            this.getView().setVisible(Boolean.TRUE, new String[]{"ematabpage"});
            FieldEdit control = this.getView().getControl("emailtheme");
            control.setMustInput(true);
        }
        if (sendChannels.contains("1")) {
            this.getView().getModel().setValue("sms", Boolean.TRUE);
            this.getView().setVisible(Boolean.TRUE, new String[]{"smstabpage"});
        }
        if (sendChannels.contains("2")) {
            this.getView().getModel().setValue("sys", Boolean.TRUE);
            this.getView().setVisible(Boolean.TRUE, new String[]{"systabpage"});
        }
    }

    //富文本 插入点击标签
    private void setRichTextClickLabel(String variateName) {
        String variableValue = "{" + variateName + "}";
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Inserts at the editor's cursor by invoking the client-side method "insertText", so the
        // server-side model text is not rebuilt here.
        proxy.invokeControlMethod("emailtemplate", "insertText", variableValue);
    }

    //多文本 插入点击标签
    private void setMultiTextClickLabel(String variateName, String multiTextEdit) {
        String variableValue = "{" + variateName + "}";
        String value = (String) this.getModel().getValue(multiTextEdit);
        // Multi-line fields have no cursor call here, so the variable is always appended to the
        // end of the field's current text.
        this.getModel().setValue(multiTextEdit, ObjectUtils.defaultIfNull(value, "") + variableValue);
    }

    //检查富文本编辑器
    private RichTextEditor checkRichTextEditor() {
        RichTextEditor emailRichText = this.getView().getControl("emailtemplate");

        // Returns null to signal a body over 10000 characters after showing the error; both send
        // and preview stop on null.
        if (ObjectUtils.isNotEmpty(emailRichText.getText()) && emailRichText.getText().length() > 10000) {
            this.getView().showErrorNotification(ResManager.loadKDString("邮件模板内容不能超过10000个字符。",
                    "MsgSendPlugin_14",
                    "sihc-soehrr-formplugin", new Object[0]));
            return null;
        }

        return emailRichText;
    }

    //长度检查
    private boolean checkManRecord() {
        Object emlTheme = this.getView().getModel().getDataEntity().get("emailtheme");
        Object smsTemplate = this.getView().getModel().getDataEntity().get("smstemplate");
        Object sysTemplate = this.getView().getModel().getDataEntity().get("systemplate");
        // Limits are 30 characters for the subject, 450 for SMS and 2000 for the system body. Only
        // the first limit exceeded is reported, and returning true blocks the send.
        if (emlTheme != null && emlTheme.toString().length() > 30) {
            this.getView().showErrorNotification(ResManager.loadKDString("邮件主题不能超过30个字符。",
                    "MsgSendPlugin_4",
                    "sihc-soehrr-formplugin", new Object[0]));
            return true;
        }
        if (smsTemplate != null && smsTemplate.toString().length() > 450) {
            this.getView().showErrorNotification(ResManager.loadKDString("短信模板内容不能超过450个字符。",
                    "MsgSendPlugin_5",
                    "sihc-soehrr-formplugin", new Object[0]));
            return true;
        }
        if (sysTemplate != null && sysTemplate.toString().length() > 2000) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统模板内容不能超过2000个字符。",
                    "MsgSendPlugin_6",
                    "sihc-soehrr-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    //执行消息模板的预览
    @ExcludeGeneratedReport
    private void executePreOperation(RichTextEditor emailRichText) {
        // 获取当前第一行  第一个取得通知人和数据对象
        //仅预览 取第一个通知人  通知人为空 赋值为空
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The preview uses the first row's fill task and its collection task. The first non-null
        // notifier across all rows supplies the person's name; with no notifier, the name stays
        // "".
        DynamicObject fillTask = fillTaskQueryService.queryFillTask(dynamicObjectCollection.get(0).getLong("filltaskid"));
        DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(fillTask.getLong("solution"));
        String perName = "";
        List<DynamicObject> msgnotifier = dynamicObjectCollection.stream().flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("msgnotifier").stream())
                .filter(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid") != null)
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .collect(Collectors.toList());
        if (msgnotifier.size() > 0) {
            perName = msgnotifier.get(0).getString("person.name");
        }

        String theme = getModel().getDataEntity(true).getString("emailtheme");

        Map<String, Object> customParams = msgSendService.getPreviewNeedMap(perName, Collections.singletonList(fillTask),
                collectTask, theme);

        // 预览使用的模板
        DynamicObject msgTemplate = getModel().getDataEntity().getDynamicObject("msgtemplate");
        // 获取扩展service，未选模板时没有扩展
        ICustomMessageService customMessageService = msgTemplate == null ? null : SoehrrExtServiceManager.getCustomMessageService(msgTemplate.getString("name"));
        // 扩展方法注入customParams
        if (customMessageService != null) {
            // 注入
            MsgSendService.applyCustomMessage(customMessageService.replaceCustomMessage(collectTask), customParams);
        }
        // 自定义变量map
        labelVariableMap = msgSendService.constructLabelVariablesMap(getModel().getDataEntity().getLong("msgtemplate.usescene.id"));
        // 缓存用于传值
        IAppCache iAppCache = AppCache.get("cache_soebs_msgtemplate");
        // 拿到所有填入的文本
        String emailTemplate = emailRichText.getText();
        String smsTemplate = getModel().getDataEntity().getString("smstemplate");
        String sysTemplate = getModel().getDataEntity().getString("systemplate");
        customParams.put("emailtheme", getModel().getDataEntity().getString("emailtheme"));
        // 表示是操作的消息模板的内容 替换变量
        customParams.put("replaceVar", "1");
        // 消息模板解析服务
        ITempManageParser emailMessageParser = new EmailMessageImpl();
        ITempManageParser otherMessageParser = new OtherMessageImpl();
        // 解析后的内容
        String emailContent = emailMessageParser.parseMessage(emailTemplate, customParams, labelVariableMap, null);
        String smsContent = otherMessageParser.parseMessage(smsTemplate, customParams, labelVariableMap, null);
        String sysContent = otherMessageParser.parseMessage(sysTemplate, customParams, labelVariableMap, null);

        iAppCache.put("emailtemplate", emailContent);
        iAppCache.put("smstemplate", smsContent);
        iAppCache.put("systemplate", sysContent);

        // Builds the ticked channels in the same trailing-comma format as "sendchannel"; for
        // example, email plus system gives "0,2,". The email tab is also made visible here, and
        // the currently open tab is stored under "pagenumber".
        StringBuilder builder = new StringBuilder();
        boolean email = this.getView().getModel().getDataEntity().getBoolean("email");
        if (email) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"ematabpage"});
            builder.append('0');
            builder.append(',');
        }
        boolean sms = this.getView().getModel().getDataEntity().getBoolean("sms");
        if (sms) {
            builder.append('1');
            builder.append(',');
        }
        boolean sys = this.getView().getModel().getDataEntity().getBoolean("sys");
        if (sys) {
            builder.append('2');
            builder.append(',');
        }

        iAppCache.put("msgtemplate", builder);

        String currentTab = ((Tab) this.getView().getControl("tabap")).getCurrentTab();
        iAppCache.put("pagenumber", currentTab);
    }


}
