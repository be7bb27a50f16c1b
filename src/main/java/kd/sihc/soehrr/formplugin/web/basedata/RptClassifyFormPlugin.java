/*
 * Runs the edit form for a report classification and its data strategies. Opening in edit status
 * puts the record's name in the caption. Binding data gives a new record an id and sets which
 * strategy panels are visible. A list box of the chosen strategies opens a read-only view of
 * whichever strategy is clicked. Save and submit check the number and reject two strategies that
 * share a data source. Presave and presubmit find removed strategies still used by quick-fill
 * rules, store those rule ids as "pengdingIds" in the page cache and ask the user to confirm; the
 * real save or submit then passes them on in its operate option.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

import org.apache.commons.collections4.CollectionUtils;

public class RptClassifyFormPlugin extends HRDataBaseEdit implements ListboxClickListener {

    private static final Log LOGGER = LogFactory.getLog(RptClassifyFormPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        // Registered once, so user clicks and the direct call in initListBox both reach
        // listboxClick.
        Listbox box = getView().getControl("listboxap");
        box.addListboxClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BaseShowParameter baseShowParameter = (BaseShowParameter) args.getFormShowParameter();
        // Only edit status carries a primary key; the cast assumes it is a Long, and the loaded
        // record's name fills the %s in the caption.
        if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            DynamicObject rptClassify = QuickFillConfigQueryService.getQuickFillConfigByReportClass((Long) baseShowParameter.getPkId());
            String caption = ResManager.loadKDString("报表分类-%s", "RptClassifyListPlugin_0", "sihc-soehrr-formplugin", rptClassify.getString("name"));
            baseShowParameter.setCaption(caption);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // 新数据预先分配主键
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        long id = dataEntity.getLong("id");
        // An id of 0 marks an unsaved record; giving it an id now lets afterDoOperation query
        // stored strategies and templates by this id before the first save.
        if (0L == id) {
            dataEntity.set("id", ID.genLongId());
        }
        // Runs after every bind so the strategy panels match the loaded flag and collection.
        initDataStrategys();
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs pca) {
        String changeName = pca.getProperty().getName();
        if (HRStringUtils.equals(changeName, "number")) {
            // Uses the first changed row's new value; the result is ignored here, and the blocking
            // check is repeated in beforeDoOperation.
            String newNumber = (String) pca.getChangeSet()[0].getNewValue();
            RptSampleFormHelper.validateNumber(newNumber, getView());
        } else if (HRStringUtils.equals(changeName, "issysgetdata") || HRStringUtils.equals(changeName, "datastrategys")) {
            // A change to either the flag or the collection re-runs the visibility and list box
            // setup.
            initDataStrategys();
        }
    }

    private void initDataStrategys() {
        final DynamicObject dataEntity = getModel().getDataEntity();
        final DynamicObjectCollection datastrategys = dataEntity.getDynamicObjectCollection("datastrategys");
        final boolean isSysGetData = dataEntity.getBoolean("issysgetdata");
        // Example: flag on with two strategies shows sysgetdata_flex, datastrategys and flex_info,
        // hides flex_nodata, and fills the list box; with no strategies only flex_nodata of the
        // two info panels shows.
        getView().setVisible(isSysGetData, new String[] { "sysgetdata_flex", "datastrategys" });
        getView().setVisible(CollectionUtils.isEmpty(datastrategys), new String[] { "flex_nodata"});
        getView().setVisible(CollectionUtils.isNotEmpty(datastrategys), new String[] { "flex_info"});
        // initListBox reads the first element, so it is only called when the collection is
        // non-empty.
        if (isSysGetData && CollectionUtils.isNotEmpty(datastrategys)) {
            // 初始化ListBox
            initListBox(datastrategys);
        }
    }



    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The number and data-source checks cover the pre-operations as well as the real save and
        // submit.
        if (HRStringUtils.equals(operateKey, "save")
            || HRStringUtils.equals(operateKey, "presave")
            || HRStringUtils.equals(operateKey, "presubmit")
            || HRStringUtils.equals(operateKey, "submit")) {
            String number = (String) getModel().getValue("number");
            // A true result means the number is invalid: it holds Chinese or one of the listed
            // special characters, which are not allowed because the number names worksheets and
            // feeds cross-sheet formulas.
            boolean isInvalidNumber = RptSampleFormHelper.validateNumber(number, getView());
            if (isInvalidNumber) {
                args.setCancel(true);
                getView().showTipNotification(
                    ResManager.loadKDString("编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\\:?/[]<>=!，请重新录入。",
                        "RptTplNumberOp_0", "sihc-soehrr-opplugin", new Object[0]));
                // Returning early also skips the duplicate check and the hand-off of pending ids.
                return;
            }
            final DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection dataStrategys = dataEntity.getDynamicObjectCollection("datastrategys");
            // 大表,名称
            Map<String, List<String>> map = new HashMap<>();
            // Example: A and B with personbizobj X and C with Y give {X:[A,B], Y:[C]}; only X
            // yields a message, listing “A”、“B”.
            for (DynamicObject dynamicObject : dataStrategys) {
                DynamicObject dsObj = dynamicObject.getDynamicObject("fbasedataid");
                String bigTable = dsObj.getString("personbizobj");
                String dsName = dsObj.getString("name");
                if (map.containsKey(bigTable)) {
                    map.get(bigTable).add(dsName);
                    continue;
                }
                List<String> list = new ArrayList<>();
                list.add(dsName);
                map.put(bigTable, list);
            }
            StringBuilder errorMes = new StringBuilder();
            map.forEach((bigTable, values) -> {
                if (values.size() > 1) {
                    StringBuilder value = new StringBuilder();
                    values.forEach(val -> {
                        value.append("“").append(val).append("”").append("、");
                    });
                    if (value.length() > 0) {
                        // Drops the trailing 、 separator after the last name.
                        value.deleteCharAt(value.length() - 1);
                    }
                    errorMes.append(ResManager.loadKDString("系统取数策略%s的“数据源”不能相同。",
                            "RptClassifySaveValidator_0", "sihc-soehrr-formplugin", value.toString()));
                }
            });
            // Cancelling after the loop lets one tip list every conflicting group.
            if (errorMes.length() > 0) {
                getView().showTipNotification(errorMes.toString());
                args.setCancel(true);
            }
        }
        // Only the real operations pass on the pending rule ids; removing them from the cache
        // keeps a later save from sending them again.
        if (HRStringUtils.equals(operateKey, "save")|| HRStringUtils.equals(operateKey, "submit")) {
            String pengdingIds = getPageCache().get("pengdingIds");
            if (HRStringUtils.isNotEmpty(pengdingIds)) {
                operate.getOption().setVariableValue("pengdingIds", pengdingIds);
                getPageCache().remove("pengdingIds");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Presave and presubmit act as a gate: on success they either run the real operation at
        // once or ask for confirmation first.
        if (result.isSuccess() && (HRStringUtils.equals(key, "presave") ||  HRStringUtils.equals(key, "presubmit"))) {
            final DynamicObject dataEntity = getModel().getDataEntity(true);
            // Strategy ids stored for this classification; if there are none, nothing can have
            // been removed.
            List<Long> dataStrategys = QuickFillConfigQueryService.getReportClassDataStrategys(dataEntity.getLong("id"));
            if (CollectionUtils.isEmpty(dataStrategys)){
                getView().invokeOperation(HRStringUtils.equals(key, "presave")?"save":"submit");
                return;
            }
            List<Long> curDataStrategys = dataEntity.getDynamicObjectCollection("datastrategys").stream().map(item->{
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            // Removed strategies are stored ones missing from the form. Example: stored [1,2,3]
            // and current [2,3,4] give [1].
            List<Long> curDeleteStg = dataStrategys.stream().filter(item->!curDataStrategys.contains(item)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(curDeleteStg)){
                getView().invokeOperation(HRStringUtils.equals(key, "presave")?"save":"submit");
                return;
            }

            // 查询该报表分类下报表模板的当前编辑分录
            DynamicObject[] rptDyns = RptTplService.getInstance().query("entryentity.isnowedit",
                new QFilter("reportclassify","=",dataEntity.getLong("id")).toArray());
            List<Long> rptNowEditIds = new ArrayList<>(rptDyns.length);
            for (DynamicObject rptDyn : rptDyns) {
                // Templates without a current edit entry add nothing, so only their current
                // entries are matched against quick-fill rules.
                DynamicObject isNowEditEntry = RptTplService.getInstance().getCurrentEntry(rptDyn);
                if (null != isNowEditEntry) {
                    rptNowEditIds.add(isNowEditEntry.getLong("id"));
                }
            }
            //找出引用了被删除策略的快速填报规则
            DynamicObject[] rapids = RapidAccessService.ins().
                query("datastrategy,reportconfid,repentryid",
                    new QFilter("datastrategy","in",curDeleteStg).and("repentryid", "in", rptNowEditIds).toArray());
            // No referencing rules means nothing to warn about, so the real operation runs
            // directly.
            if (Objects.isNull(rapids) || rapids.length == 0){
                getView().invokeOperation(HRStringUtils.equals(key, "presave")?"save":"submit");
                return;
            }
            // The comma-joined rule ids stay in the page cache until the real save or submit moves
            // them into its option or the user cancels.
            getPageCache().put("pengdingIds", Arrays.stream(rapids).map(item->{return item.getString("id");}).collect(Collectors.joining(",")));
            StringBuilder builder = new StringBuilder();
            // One message line is built per removed strategy that some rule still references.
            DynamicObject[] curDeleteStgDyns = DataStrategyService.ins().query("name",new QFilter("id","in",curDeleteStg).toArray());
            for (DynamicObject curDelete : curDeleteStgDyns) {
                // Rules are matched to a strategy by id, and the referencing template's name is
                // taken from reportconfid.name.
                List<String> rptNames = Arrays.stream(rapids)
                    .filter(item->curDelete.getLong("id")==(item.getLong("datastrategy.id")))
                    .map(item->{return item.getString("reportconfid.name");})
                    .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(rptNames)){
                    StringJoiner quotedRptNames = new StringJoiner("、");
                    for (String rptName : rptNames) {
                        quotedRptNames.add("“".concat(rptName).concat("”"));
                    }
                    String info = ResManager.loadKDString(
                            "%s：已被报表模板%s引用，将同步删除该报表模板的快速填报规则，关闭反查，并更新模板的数据状态为暂存。", "RptClassifyFormPlugin_5",
                            "sihc-soehrr-formplugin", curDelete.getString("name"), quotedRptNames);
                    builder.append(info).append("\r\n");
                }
            }
            builder.append(ResManager.loadKDString("确定继续？", "RptClassifyFormPlugin_6",
                    "sihc-soehrr-formplugin"));
            // The callback id records which pre-operation started the prompt, so confirmCallBack
            // can run the matching real operation.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(("presave".equals(key)?"callback_presave":"callback_presubmit"),this);
            getView().showConfirm(
                    "",
                    builder.toString(),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("callback_presave".equals(messageBoxClosedEvent.getCallBackId()) || "callback_presubmit".equals(messageBoxClosedEvent.getCallBackId())) {
            // On Yes, the save or submit started here goes through beforeDoOperation, which moves
            // the cached ids into the operate option.
            if ("Yes".equals(messageBoxClosedEvent.getResultValue())){
                getView().invokeOperation("callback_presave".equals(messageBoxClosedEvent.getCallBackId())?"save":"submit");
            }else{
                // Any other answer drops the pending ids so they cannot reach a later save.
                getPageCache().remove("pengdingIds");
            }
        }
    }

    /**
     * Cancels the operation and shows a tip when the system-fetch flag is set and a collect task
     * already exists for this classification; returns TRUE in that case and FALSE otherwise.
     */
    private Boolean isCollectTaskExistsHandle(final BeforeDoOperationEventArgs args, final DynamicObject dataEntity) {
        long id = dataEntity.getLong("id");
        boolean isSysGetData = dataEntity.getBoolean("issysgetdata");
        boolean isExists = CollectTaskQueryService.isCollectTaskExistsByReportClassify(id);
        if (isSysGetData && isExists){
            // 已发布不可修改
            args.setCancel(true);
            getView().showTipNotification(
                    ResManager.loadKDString("该系统取数策略已经发布过快速填报任务，不允许修改“数据源”。",
                            "RptClassifyFormPlugin_0", "sihc-soehrr-formplugin"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void initListBox(DynamicObjectCollection datastrategys) {
        // The capacity of 3 is only an initial size; the list grows to hold every strategy.
        List<ListboxItem> itemList = new ArrayList<>(3);
        for (DynamicObject dataStrategy : datastrategys) {
            // Each item's key is the strategy id, which listboxClick passes as the primary key of
            // the view it opens.
            ListboxItem listBoxItem = new ListboxItem(dataStrategy.getString("fbasedataid.id"), dataStrategy.getString("fbasedataid.name"));
            itemList.add(listBoxItem);
        }
        Listbox box = getView().getControl("listboxap");
        box.addItems(itemList);
        // Activate the first item.
        String firstKey = datastrategys.get(0).getString("fbasedataid.id");
        box.activeItem(firstKey);
        box.listboxClick(firstKey);
        // trigger the event
        ListboxEvent listboxEvent = new ListboxEvent("1", firstKey);
        // Calling this plugin's handler directly opens the first strategy's view at once;
        // listboxClick reads only the item id, not the "1".
        this.listboxClick(listboxEvent);
    }

    @Override
    public void listboxClick(final ListboxEvent listboxEvent) {
        // The item id is the strategy id set in initListBox.
        String key = listboxEvent.getItemId();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soehrr_datastrategview");
        baseShowParameter.setPkId(key);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        // The view is embedded in the flex_datashow container rather than opened as a new page.
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("flex_datashow");
        baseShowParameter.setHasRight(true);
        getView().showForm(baseShowParameter);
    }
}
