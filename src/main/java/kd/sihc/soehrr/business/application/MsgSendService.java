/*
 * Fills the notifier entry of a message form and turns it into outgoing messages.
 * setEntryEntityNotifiers adds one entry row per fill task, with default notifiers found through
 * the fill unit plans of the collect task's report classification; setMsgContentDO then reads the
 * checked channels, templates and entry rows from the same form model and builds one message per
 * fill task and notifier. Template variables come from getPreviewNeedMap and their labels from
 * constructLabelVariablesMap. When the form was opened for rejecting, the fill tasks are also
 * rejected.
 */
package kd.sihc.soehrr.business.application;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.tempmanage.impl.EmailMessageImpl;
import kd.sihc.soebs.business.domain.tempmanage.impl.OtherMessageImpl;
import kd.sihc.soebs.common.constants.dto.message.MessageContentDO;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;

/**
 * @description 消息发送服务：通知人分录、消息内容与预览变量
 * <p>
 * 模板变量（soebs_tempvariable：name 显示名，field 取值键）的取值键：personname 通知人，collecttaskname 采集任务，
 * fillunit 填报单位，starttime / endtime 采集任务起止时间，emailtheme 邮件主题，rejectreason 打回原因。
 */
public class MsgSendService {

    private static final MsgSendService INSTANCE = new MsgSendService();

    private static final HRBaseServiceHelper FILL_UNIT_PLAN_HELPER = new HRBaseServiceHelper("soehrr_fillunitplan");

    private static final HRBaseServiceHelper TEMP_VARIABLE_HELPER = new HRBaseServiceHelper("soebs_tempvariable");

    /**
     * Caps how many default notifiers one entry row receives.
     */
    private static final int MAX_NOTIFIERS = 10;

    public static MsgSendService getInstance() {
        return INSTANCE;
    }

    public void setEntryEntityNotifiers(DynamicObject[] fillTasks, DynamicObject collectTask, IFormView view) {
        setEntryEntityNotifiers(fillTasks, new DynamicObject[]{collectTask}, view);
    }

    /**
     * 每个填报任务一行，默认通知人为填报单位方案中该执行单位的消息通知人（最多10位）
     */
    public void setEntryEntityNotifiers(DynamicObject[] fillTasks, DynamicObject[] collectTasks, IFormView view) {
        // Collect task ids must be unique, since toMap without a merge function throws on a
        // duplicate.
        Map<Long, DynamicObject> collectTaskMap = Arrays.stream(collectTasks).collect(Collectors.toMap(task -> task.getLong("id"), Function.identity()));
        IDataModel model = view.getModel();
        for (DynamicObject fillTask : fillTasks) {
            // Rows are appended; rows already in the entry stay, so a second call adds them again.
            int row = model.createNewEntryRow("entryentity");
            model.setValue("filltaskid", fillTask.getLong("id"), row);
            model.setValue("insteadunit", fillTask.getDynamicObject("insteadunit"), row);
            model.setValue("exeunit", fillTask.getDynamicObject("exeunit"), row);
            // A fill task's solution field holds its collect task id; one missing from
            // collectTasks gets an empty notifier list.
            List<Long> notifiers = defaultNotifiers(collectTaskMap.get(fillTask.getLong("solution")), fillTask.getLong("exeunit.id"));
            // With 12 defaults only the first 10 are set, in the order they were found.
            model.setValue("msgnotifier", notifiers.subList(0, Math.min(MAX_NOTIFIERS, notifiers.size())), row);
        }
    }

    private List<Long> defaultNotifiers(DynamicObject collectTask, long exeUnitId) {
        List<Long> notifiers = new ArrayList<>();
        if (collectTask == null) {
            return notifiers;
        }
        // Plans match when their reportclassify multi-select includes the collect task's
        // classification.
        for (DynamicObject plan : FILL_UNIT_PLAN_HELPER.query("entryentity",
                new QFilter("reportclassify.fbasedataid.id", "=", collectTask.getLong("reportclassify.id")).toArray())) {
            // Duplicates are dropped keeping first-found order: plan rows giving 5, 7 and then 7,
            // 9 yield 5, 7, 9.
            plan.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getLong("exeunit.id") == exeUnitId)
                    .flatMap(row -> row.getDynamicObjectCollection("msgnotifier").stream())
                    .map(item -> item.getLong("fbasedataid_id")).filter(id -> !notifiers.contains(id)).forEach(notifiers::add);
        }
        return notifiers;
    }

    /**
     * 每个填报任务的每位通知人一条消息，按页面勾选的通知方式、主题与正文替换变量；打回时填报任务随之打回，打回原因记入打回记录
     */
    public List<MessageContentDO> setMsgContentDO(DynamicObject[] fillTasks, IFormView view) {
        DynamicObject data = view.getModel().getDataEntity(true);
        // Channel codes end with a comma: email and system checked give "0,2,"; none checked give
        // an empty string.
        String channels = (data.getBoolean("email") ? "0," : "") + (data.getBoolean("sms") ? "1," : "") + (data.getBoolean("sys") ? "2," : "");
        String emailTemplate = ((RichTextEditor) view.getControl("emailtemplate")).getText();
        Map<String, String> labels = constructLabelVariablesMap(data.getLong("msgtemplate.usescene.id"));
        // Keyed by fill task id; if two rows share one, the first wins, and fill tasks with no row
        // are skipped below.
        Map<Long, DynamicObject> rows = data.getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(row -> row.getLong("filltaskid"), Function.identity(), (a, b) -> a));
        CollectTaskQueryService collectTaskQueryService = new CollectTaskQueryService();
        List<MessageContentDO> messages = new ArrayList<>();
        for (DynamicObject fillTask : fillTasks) {
            DynamicObject row = rows.get(fillTask.getLong("id"));
            if (row == null) {
                continue;
            }
            // Queried once per fill task, not cached across tasks.
            DynamicObject collectTask = collectTaskQueryService.getCollectAllPropertyTaskById(fillTask.getLong("solution"));
            for (DynamicObject notifier : row.getDynamicObjectCollection("msgnotifier")) {
                DynamicObject employee = notifier.getDynamicObject("fbasedataid");
                // A notifier without a loaded employee gets an empty name; each message uses only
                // its own fill task, so fillunit holds one unit name.
                Map<String, Object> params = getPreviewNeedMap(employee == null ? "" : employee.getString("person.name"),
                        Collections.singletonList(fillTask), collectTask, data.getString("emailtheme"));
                params.put("rejectreason", data.getString("rejectreason"));
                MessageContentDO message = new MessageContentDO();
                message.getBusObjId().add(fillTask.getLong("id"));
                message.getReceiverIds().add(notifier.getLong("fbasedataid_id"));
                message.setSendChannels(channels);
                // The title is parsed from the email theme whatever channels are checked; each
                // content stays null when its channel is off.
                message.setTitle(new OtherMessageImpl().parseMessage(data.getString("emailtheme"), params, labels, null));
                message.setEmailContent(data.getBoolean("email") ? new EmailMessageImpl().parseMessage(emailTemplate, params, labels, null) : null);
                message.setSmsContent(data.getBoolean("sms") ? new OtherMessageImpl().parseMessage(data.getString("smstemplate"), params, labels, null) : null);
                message.setSysContent(data.getBoolean("sys") ? new OtherMessageImpl().parseMessage(data.getString("systemplate"), params, labels, null) : null);
                messages.add(message);
            }
        }
        // Runs after every message is built, so a failure while parsing leaves the tasks
        // unrejected; all given fill tasks are passed, including ones skipped for lacking a row.
        if (MsgSendNameEnum.REPULSE == MsgSendNameEnum.valueByKey((String) view.getFormShowParameter().getCustomParam("parameteroptype"))) {
            FillTaskService.ins().repulse(fillTasks, data.getString("rejectreason"));
        }
        return messages;
    }

    /**
     * 变量取值：通知人、采集任务、填报单位、起止时间、邮件主题
     */
    public Map<String, Object> getPreviewNeedMap(String personName, List<DynamicObject> fillTasks, DynamicObject collectTask, String emailTheme) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> params = new HashMap<>(16);
        params.put("personname", personName);
        // collectTask must not be null; a missing start or end time becomes an empty string.
        params.put("collecttaskname", collectTask.getString("name"));
        // Unit names are joined with the ideographic comma: units X and Y give X、Y.
        params.put("fillunit", fillTasks.stream().map(fillTask -> fillTask.getString("exeunit.name")).collect(Collectors.joining("、")));
        params.put("starttime", collectTask.getDate("starttime") == null ? "" : format.format(collectTask.getDate("starttime")));
        params.put("endtime", collectTask.getDate("endtime") == null ? "" : format.format(collectTask.getDate("endtime")));
        params.put("emailtheme", emailTheme);
        return params;
    }

    /**
     * 扩展服务给出的变量取值
     */
    public static void applyCustomMessage(Map<String, Object> customMessage, Map<String, Object> params) {
        if (customMessage != null) {
            // Custom values override same-named keys, including those built by getPreviewNeedMap;
            // null adds nothing.
            params.putAll(customMessage);
        }
    }

    /**
     * 使用场景的变量：显示名 -> 取值键
     */
    public Map<String, String> constructLabelVariablesMap(long useSceneId) {
        // If several variables share a display name the first queried one is kept; no variables
        // give an empty map.
        return Arrays.stream(TEMP_VARIABLE_HELPER.query("name,field", new QFilter("usescene", "=", useSceneId).toArray()))
                .collect(Collectors.toMap(variable -> variable.getString("name"), variable -> variable.getString("field"), (a, b) -> a));
    }
}
