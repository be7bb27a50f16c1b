/*
 * Shows the source records behind a selected report cell as a read-only list and controls how that
 * list is exported. loadCustomControlMetas decodes the gzip-serialized rapid-access settings and
 * row/column index arrays, adds a filter built from one or several fill task ids, and sets the
 * default ordering. The column set comes from the field mappings decoded by getFieldMapping. That
 * mapping drives the list columns in beforeCreateListColumns, their visible order in
 * beforeBindData and the export header in beforeCreateHeaderColumn, so all three follow the same
 * order. beforeBindData stores the execution-unit and template names in the distributed cache
 * under page-id keys; beforeShowConfirmMessage reads them for export, and beforeClosed removes
 * them. Export itself is allowed only after permission checks chosen by the "from" entry point.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.extpoint.impl.DefDataSourceHandleService;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.enums.RCheckSourceEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 反查数据列表插件
 */
public class ReverseCheckDataListPlugin extends HRCoreBaseBillList implements HRExportPlugin {

    private static final Log LOG = LogFactory.getLog(ReverseCheckDataListPlugin.class);

    /**
     * Sets the record-count label, hides the toolbar and the table-config operation, and limits
     * the list to the mapped columns in mapping order.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        getView().setVisible(false, "toolbarap");
        Label laberTotal = getView().getControl("labeltotal");
        // A supplied "value" is shown as the count as-is. Otherwise the count is the size of the
        // first filter's value list, for example ids [5, 8, 9] give "（3）", and a null value gives
        // "（0）".
        String value = getView().getFormShowParameter().getCustomParam("value");
        if (HRStringUtils.isEmpty(value)) {
            List<QFilter> qFilters = ((ListShowParameter) this.getView().getFormShowParameter()).getListFilterParameter().getQFilters();
            if (!CollectionUtils.isEmpty(qFilters)) {
                Object filterValue = qFilters.get(0).getValue();
                if (null == filterValue) {
                    laberTotal.setText("（0）");
                } else {
                    laberTotal.setText("（" + ((ArrayList<Long>) filterValue).size() + "）");
                }
            }
        } else {
            laberTotal.setText("（" + value + "）");
        }

        //缓存执行单元和模板名称，供导出时使用
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String exeUnitName = listShowParameter.getCustomParam("exeunit_name");
        String rpttplName = listShowParameter.getCustomParam("rpttpl_name");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Each key gets the page id appended, so lists open on different pages keep separate
        // names.
        cache.put("exeunit_name" + getView().getPageId(), exeUnitName);
        cache.put("rpttpl_name" + getView().getPageId(), rpttplName);
        Map<String, Object> config = new HashMap<>(1);
        // Passes an already-encoded style setting to the panel's metadata without reading it.
        config.put("cstyles", "eyJ0eXBlIjoiMCIsImNvbnRlbnQiOiIkID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2IC50YWJsZS1jb25maWctb3BlcmF0aW9uIHsgZGlzcGxheTogbm9uZTsgfSJ9");
        getView().updateControlMetadata("flexpanelap1", config);

        BillList billList = getView().getControl("billlistap");
        // Clearing the freeze list and setting fixed to false on each column below leaves no
        // column pinned.
        if(billList.getFreezeList()!=null){
            billList.getFreezeList().clear();
        }
        List<Map<String, Object>> listcolumnInitial = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listcolumnSet = new ArrayList<>(10);
        for (Map<String, Object> map : listcolumnInitial) {
            // Every column gets the same visible value of 11, whether or not it is mapped.
            map.replace("visible", 11);
            map.replace("fixed", false);
            listcolumnSet.add(map);
        }
        List<ReverseCheckDto.FieldMapping> fieldMappings = getFieldMapping();
        List<String> fieldMPList = fieldMappings.stream()
                .filter(fieldMapping -> null != fieldMapping.getReportField())
                .map(fieldMapping -> fieldMapping.getReportField().getString("number")).collect(Collectors.toList());
        // Keeps only columns whose listFieldKey is a mapped report field and orders them by
        // position in the mapping. For example, mapping [b, a] and columns [a, b, c] give [b, a].
        List<Map<String, Object>> filteredAndSortedColumn = listcolumnSet.stream()
                .filter(listColumn -> fieldMPList.contains(listColumn.get("listFieldKey")))
                .sorted(Comparator.comparingInt(listColumn -> fieldMPList.indexOf(listColumn.get("listFieldKey")))).collect(Collectors.toList());
        billList.setListFieldsControlColumns(filteredAndSortedColumn);

    }

    /**
     * 导出确认消息前设置扩展参数
     */
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        //拼接执行单元和模板名称
        String exeUnitName = cache.get("exeunit_name" + args.getPageId());
        String rpttplName = cache.get("rpttpl_name" + args.getPageId());
        // Export ext params are the execution-unit name and the template name joined by an
        // underscore.
        args.setExtParams(exeUnitName + "_" + rpttplName);
    }

    /**
     * 开始加载自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        ListShowParameter listShowParameter = (ListShowParameter) args.getSource();
        // Without filltaskid the method returns before adding any filter or ordering.
        if (!listShowParameter.getCustomParams().containsKey("filltaskid")) {
            LOG.error("loadCustomControlMetas filltask is null");
            return;
        }
        String rapidAccessStr = listShowParameter.getCustomParam("soehrr_rapidaccess");
        if (HRStringUtils.isEmpty(rapidAccessStr)) {
            LOG.error("loadCustomControlMetas rapidAccessStr is null");
            return;
        }
        // The rapid-access settings and both index arrays arrive gzip-serialized in custom params
        // and are decoded before the filter is built.
        RapidAccessDto rapidAccess = (RapidAccessDto) GzipTools.deSerializedBytes(rapidAccessStr);
        String rowNumStr = listShowParameter.getCustomParam("row_num");
        String colNumStr = listShowParameter.getCustomParam("col_num");
        int[] rowNums = (int[]) GzipTools.deSerializedBytes(rowNumStr);
        int[] colNums = (int[]) GzipTools.deSerializedBytes(colNumStr);
        //1.判断子表是全选
        Object flag = listShowParameter.getCustomParam("isFromSumDetail");
        List<Long> fillTaskList = new ArrayList<>(10);
        if (null == flag) {
            //非全选且选中单个子表
            long fillTaskId = (Long) listShowParameter.getCustomParam("filltaskid");
            fillTaskList.add(fillTaskId);
            QFilter reverseCheckDataFilters = FastAutoFillService.ins().getReverseCheckDataFilters(fillTaskList, rapidAccess, rowNums, colNums);
            ((ListShowParameter) args.getSource()).getListFilterParameter().getQFilters()
                    .add(reverseCheckDataFilters);
        } else {
            //全选全部子表
            List<Long> fillTaskIds = JSONArray.parseArray((String) listShowParameter.getCustomParam("filltaskids")).toJavaList(Long.class);
            fillTaskList.addAll(fillTaskIds);
            QFilter reverseCheckDataFilters = FastAutoFillService.ins().getReverseCheckDataFilters(fillTaskList, rapidAccess, rowNums, colNums);
            ((ListShowParameter) args.getSource()).getListFilterParameter().getQFilters()
                    .add(reverseCheckDataFilters);
        }

        // 指定默认排序字段
        String[] orderArray = new DefDataSourceHandleService().getOrderByFieldsMap(rapidAccess.getDataSource());
        // Ordering fields for the data source are joined with commas, for example ["a", "b"]
        // becomes "a,b".
        listShowParameter.getListFilterParameter().setOrderBy(String.join(",", orderArray));
    }

    /**
     * 创建列表的列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Replaces all default columns with one column per mapping that has a report field. The
        // report field's number is both key and list field key, and the alias is the caption.
        super.beforeCreateListColumns(args);
        //移除默认的列
        args.getListColumns().clear();
        //根据字段映射创建列
        List<ReverseCheckDto.FieldMapping> fieldMappings = getFieldMapping();
        fieldMappings.forEach(fieldMapping -> {
            if (null != fieldMapping.getReportField()) {
                ListColumn listColumn = createListColumn(fieldMapping.getReportField().getString("number"),
                        fieldMapping.getFieldAlias());
                args.getListColumns().add(listColumn);
            }
        });
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        // Replaces the export header captions with the mapped aliases, in mapping order.
        HRExportPlugin.super.beforeCreateHeaderColumn(args);
        List<KeyValue> fieldCaptions = args.getFieldCaptions();
        List<ReverseCheckDto.FieldMapping> fieldMappings = null;
        // The view can be null or the decode can throw here. Either case is logged, and the
        // default header is kept.
        try {
            if (getView() != null) {
                fieldMappings = getFieldMapping();
            } else {
                LOG.warn("beforeCreateHeaderColumn getView() is null, keep default header.");
            }
        } catch (Exception e) {
            LOG.warn("beforeCreateHeaderColumn getFieldMapping fail, keep default header.", e);
        }
        if (fieldMappings != null && !CollectionUtils.isEmpty(fieldMappings)) {
            fieldCaptions.clear();
            // The index advances only for kept mappings, so positions have no gaps. For example,
            // three mappings whose middle one has no report field get positions 0 and 1.
            AtomicInteger index = new AtomicInteger(0);
            fieldMappings.stream().filter(fieldMapping -> null != fieldMapping.getReportField())
                    .forEach(fieldMapping -> {
                        //创建列头
                        KeyValue keyValue = new KeyValue(fieldMapping.getReportField().getString("number"), fieldMapping.getFieldAlias(), index.get());
                        fieldCaptions.add(keyValue);
                        index.getAndIncrement();
                    });
        }
    }

    /**
     * Uses the same key for the column key and the list field key, so the column binds to the
     * field of that name.
     */
    private ListColumn createListColumn(final String key, final String caption) {
        final ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        return col;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Removes the names cached in beforeBindData when the page closes.
        cache.remove("exeunit_name" + getView().getPageId());
        cache.remove("rpttpl_name" + getView().getPageId());
    }

    /**
     * Decodes the gzip-serialized reverse-check DTO from the custom params. It returns an empty
     * list instead of null when the param is missing, decodes to null or holds no mappings, so
     * callers can iterate the result directly.
     */
    private List<ReverseCheckDto.FieldMapping> getFieldMapping() {
        List<ReverseCheckDto.FieldMapping> fieldMappings = new ArrayList<>(10);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String reverseCheckStr = formShowParameter.getCustomParam("soehrr_reversecheck");
        if (HRStringUtils.isEmpty(reverseCheckStr)) {
            LOG.error("beforeCreateListColumns reverseCheckStr is null");
            return fieldMappings;
        }
        ReverseCheckDto reverseCheck = (ReverseCheckDto) GzipTools.deSerializedBytes(reverseCheckStr);
        if (Objects.isNull(reverseCheck)) {
            return fieldMappings;
        }
        fieldMappings = CollectionUtils.isEmpty(reverseCheck.getFieldMappings()) ?
                new ArrayList<>(10) : reverseCheck.getFieldMappings();

        return fieldMappings;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate operate = (FormOperate) source;
            String operateKey = operate.getOperateKey();

            if (HRStringUtils.equals(operateKey, "export_from_list_hr")) {
                ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();

                String entrance = listShowParameter.getCustomParam("from");//区分反查的入口

                String entityNum;
                String msg;
                // "from" equal to the FILL name checks the fill-task entity. Any other value,
                // including null, checks the collect-task entity.
                if (HRStringUtils.equals(RCheckSourceEnum.FILL.getName(), entrance)) {
                    //1、数据填报任务入口
                    entityNum = "soehrr_filltask";
                    msg = ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。"
                            , "FillTaskListPlugin_25", "sihc-soehrr-formplugin"
                    );
                    Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission(entityNum, "47150e89000000ac");
                    if (!permission.getKey()) {
                        // The permission result's right value fills the %s in the localized
                        // message.
                        getView().showErrorNotification(String.format(msg, permission.getRight()));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    //2、数据采集任务入口
                    entityNum = "soehrr_collecttask";
                    msg = ResManager.loadKDString("无“数据采集任务”的“%s”权限，请联系管理员。"
                            , "FillTaskListPlugin_40", "sihc-soehrr-formplugin"
                    );

                    String permItemId;
                    // The SUM entry point needs the sumreport permission item; every other
                    // collect-task entry needs traceview.
                    if (HRStringUtils.equals(RCheckSourceEnum.SUM.getName(), entrance)) {
                        permItemId =  DetailFillPermitemEnum.sumreport.getPermItemId();
                    } else {
                        permItemId = DetailFillPermitemEnum.traceview.getPermItemId();
                    }

                    Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission(entityNum, permItemId);
                    if (!permission.getKey()) {
                        getView().showErrorNotification(String.format(msg, permission.getRight()));
                        args.setCancel(true);
                        return;
                    }
                }

                //权限中心 导出按钮权限
                Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission(entityNum, DetailFillPermitemEnum.export_from_list_hr.getPermItemId());
                // After the entry-point check passes, the export permission is checked against the
                // same entity, using the same message template.
                if (!permission.getKey()) {
                    getView().showErrorNotification(String.format(msg, permission.getRight()));
                    args.setCancel(true);
                }
            }
        }
    }
}
