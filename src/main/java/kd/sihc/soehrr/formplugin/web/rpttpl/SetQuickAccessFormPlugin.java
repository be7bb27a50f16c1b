/*
 * Drives a dialog for editing quick-fill rules of one report fill area. A compressed
 * RapidAccessDto passed in the show parameters is unpacked. The plugin builds one row entry per
 * area row (statistics reports only) and one column entry per area column, then merges the stored
 * rules onto them. Rules lying outside the current area are parked in the page cache as
 * "oldrows"/"oldcols" and appended again on saveback. One filter grid per axis shows the condition
 * of the clicked entry row, so the page cache also tracks the last clicked row per entry. Changing
 * the data strategy re-targets every filter grid at the strategy's person business object and,
 * after a confirmation, wipes the rules.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

/**
 * saveCheck, called before "save" and after "saveback", is not declared in this class; a true
 * result means the data failed the check and the save is stopped.
 */
public class SetQuickAccessFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener,SetQuickAccessFormCheckPlugin {

    /**
     * Both rule grids report row clicks to this plugin, so entryRowClick must tell them apart by
     * control key. The three basedata fields are routed through beforeF7Select, which narrows
     * their pick lists.
     */
    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        //操作栏按钮添加事件
        this.addItemClickListeners(new String []{"tbmain"});
        //单击事件
        final EntryGrid entryGridRow = this.getView().getControl("rowentryentity");
        entryGridRow.addRowClickListener(this);
        //单击事件
        final EntryGrid entryGridCol = this.getView().getControl("colentryentity");
        entryGridCol.addRowClickListener(this);
        //添加F7取值范围
        final BasedataEdit detailfield = this.getView().getControl("detailfield");
        detailfield.addBeforeF7SelectListener(this);
        final BasedataEdit colvview = this.getView().getControl("colvview");
        colvview.addBeforeF7SelectListener(this);
        final BasedataEdit datastrategy = this.getView().getControl("datastrategy");
        datastrategy.addBeforeF7SelectListener(this);
    }

    /**
     * The caption is set on the show parameter before the form opens, so it overrides whatever
     * caption the caller supplied.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        final FormShowParameter baseShowParameter = args.getFormShowParameter();
        final String caption = ResManager.loadKDString("快速填报规则设置","SetQuickAccessFormPlugin_1",
                "sihc-soehrr-formplugin");
        baseShowParameter.setCaption(caption);
    }

    /**
     * Runs only when the caller passed a RapidAccessDto. The row and column rule lists are emptied
     * before conversion, so the new entity carries header values but no entries. Entries are
     * generated from the fill area in afterCreateNewData and the stored rules are merged there,
     * which is why that method deserializes a fresh copy of the same parameter.
     */
    @Override
    public void createNewData(final BizDataEventArgs eventObject) {

        final FormShowParameter parameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(parameter.getCustomParam(RapidAccessDto.class.getName()))) {
            final RapidAccessDto rapidAccess = (RapidAccessDto) GzipTools
                    .deSerializedBytes(parameter.getCustomParam(RapidAccessDto.class.getName()));
            rapidAccess.setRowDims(Lists.newArrayListWithCapacity(0));
            rapidAccess.setColIndexs(Lists.newArrayListWithCapacity(0));
            eventObject.setDataEntity(rapidAccess.convertDynamicObject());
        }

    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();

        // initData must run first so the row and column entries exist before stored rules are
        // matched onto them by row or column number.
        initData();
        if (!Objects.isNull(parameter.getCustomParam(RapidAccessDto.class.getName()))) {
            final RapidAccessDto rapidAccess = (RapidAccessDto) GzipTools
                    .deSerializedBytes(parameter.getCustomParam(RapidAccessDto.class.getName()));
            this.getModel().setValue("datastrategy", Long.valueOf(rapidAccess.getDatastrategy()));
            // These lists come from a fresh deserialization, so they still hold every stored rule.
            final List<RowDim> rowDims = rapidAccess.getRowDims();

            final DynamicObjectCollection rowEntity = this.getModel().getEntryEntity("rowentryentity");

            // Each generated row takes the condition of the first stored RowDim with the same row
            // number. Rows with no match keep an empty condition, and later duplicates for the
            // same row are ignored.
            for (final DynamicObject dynamicObject : rowEntity) {
                final int row = dynamicObject.getInt("row");
                final Optional<RowDim> first = rowDims.stream().filter(rowDim -> rowDim.getRow() == row).findFirst();
                if (first.isPresent()) {
                    final RowDim rowDim = first.get();
                    dynamicObject.set("row", rowDim.getRow());
                    dynamicObject.set("rowcondition_tag", rowDim.getRowCondition());
                }
            }
            //  保留超出当前区域范围的行规则
            List<RowDim> rowDimList = Lists.newArrayListWithCapacity(0);
            // Stored rules outside the span of the generated rows are kept aside rather than
            // dropped. Example: area rows 4..8 and stored rules for rows 2, 5 and 11 give row 5
            // merged and rows 2 and 11 parked. When no row entries exist (non-statistics reports),
            // nothing is parked.
            if (!rowEntity.isEmpty()) {
                final int min = rowEntity.stream().mapToInt(entry -> entry.getInt("row")).min().orElse(0);
                final int max = rowEntity.stream().mapToInt(entry -> entry.getInt("row")).max().orElse(0);
                for (final RowDim rowDim : rowDims) {

                    if (rowDim.getRow() < min || rowDim.getRow() > max) {
                        rowDimList.add(rowDim);
                    }
                }
            }

            final List<ColIndex> colIndexs = rapidAccess.getColIndexs();

            final DynamicObjectCollection colEntity = this.getModel().getEntryEntity("colentryentity");
            // The column reference is rebuilt as an empty soehrr_reportfield object carrying only
            // the stored id, which is enough for the basedata field to point at that record.
            colEntity.forEach(entry -> {
                final int col = entry.getInt("col");
                final Optional<ColIndex> firstCol = colIndexs.stream().filter(colIndex -> colIndex.getCol() == col)
                        .findFirst();
                if (firstCol.isPresent()) {
                    final ColIndex foundCol = firstCol.get();
                    final DynamicObject dy = HRBaseServiceHelper.create("soehrr_reportfield").generateEmptyDynamicObject();
                    dy.set("id", foundCol.getColValue());
                    entry.set("colv", dy);
                    entry.set("colcondition_tag", foundCol.getColCondition());
                    entry.set("col", foundCol.getCol());
                    entry.set("caltype", foundCol.getCalType());
                }
            });
            List<ColIndex> colIndexList = Lists.newArrayListWithCapacity(0);

            // Same out-of-area rule as for rows: columns below the smallest or above the largest
            // generated column are kept for re-appending on saveback.
            if (!colEntity.isEmpty()) {
                final int min = colEntity.stream().mapToInt(entry -> entry.getInt("col")).min().orElse(0);
                final int max = colEntity.stream().mapToInt(entry -> entry.getInt("col")).max().orElse(0);
                for (final ColIndex colIndex : colIndexs) {
                    if (colIndex.getCol() < min || colIndex.getCol() > max) {
                        colIndexList.add(colIndex);
                    }
                }
            }


            // The caches are written only when something was parked. afterDoOperation treats a
            // missing entry as "nothing to append", and clearAllRuleData removes both caches.
            if (!rowDimList.isEmpty()) {
                this.getPageCache().putBigObject("oldrows", JSONArray.toJSONString(rowDimList));
            }
            if (!colIndexList.isEmpty()) {
                this.getPageCache().putBigObject("oldcols", JSONArray.toJSONString(colIndexList));
            }

        }

    }

    /**
     * 初始化表单数据
     */
    private void initData() {
        // Copies the report and report-entry references from the show parameters, then expands the
        // fill area into entry rows. SpreadSelector parses "fillarea" into a start row/column and
        // row/column spans.
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        this.getModel().setValue("reportconfid", parameter.getCustomParam("id"));
        this.getModel().setValue("repentryid", parameter.getCustomParam("repentryid"));
        final String areaPoint = parameter.getCustomParam("fillarea");
        final String rptType = parameter.getCustomParam("rpttype");
        final SpreadSelector selector = new SpreadSelector(areaPoint);
        final int startR = selector.getStartRow();
        final int startC = selector.getStartCol();
        final int fillAreaRow =  selector.getSpanRow();
        final int fillAreaCol = selector.getSpanCol();
        // The unbraced if governs only the row loop. Row entries are created only for statistics
        // reports, while column entries below are always created.
        if (RptTypeEnum.STATISTICS.getType().equals(rptType))
            for (int indexR = 0; indexR < fillAreaRow; indexR++) {
                this.getModel().createNewEntryRow("rowentryentity");
                // Row numbers are stored as start row plus offset. Example: start row 4 with a
                // span of 3 gives rows 4, 5 and 6, displayed later as 5, 6 and 7 through the +1 in
                // textrow.
                this.getModel().setValue("row", indexR + startR, indexR);
            }
        for (int indexC = 0; indexC < fillAreaCol; indexC++) {
            this.getModel().createNewEntryRow("colentryentity");
            // Column numbers are absolute too: start column 2 with a span of 2 gives columns 2 and
            // 3. These are the numbers that stored ColIndex entries are matched against.
            this.getModel().setValue("col", indexC + startC, indexC);
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The filter grids are configured from the current data strategy before binding, so their
        // field lists are ready when afterBindData restores a saved range condition.
        this.initCondition("filtergridapcol");
        this.initCondition("filtergridaprow");
        this.initCondition("filtergridaprange");
        final IFormView parentView = this.getView().getParentView();
        boolean isListIn = false;
        // "save" is offered only when the dialog is opened from a list view. Otherwise "saveback"
        // hands the result to the parent form instead, and the two operations follow different
        // paths in beforeDoOperation and afterDoOperation.
        if (null != parentView && "bos_list".equals(parentView.getEntityId())) {
            isListIn = true;
        }
        getView().setVisible(isListIn, "save");
        getView().setVisible(!isListIn, "saveback");
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // The range grid is restored here from the saved tag; the row and column grids show the
        // first row's and column's conditions, then the conditions of each entry row clicked.
        this.setConditionValue("filtergridaprange", (String) this.getModel().getValue("rangecondition_tag"));
        String rptType = this.getView().getFormShowParameter().getCustomParam("rpttype");
        // When the caller gave no report type, it is read from the linked report configuration,
        // which must then be set.
        if (HRStringUtils.isEmpty(rptType)) {
            final DynamicObject rptTpl = (DynamicObject) this.getModel().getValue("reportconfid");
            rptType = rptTpl.getString("rpttype");
        }
        final DynamicObjectCollection cols = this.getModel().getDataEntity(true).getDynamicObjectCollection("colentryentity");
        final DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("rowentryentity");
        this.getView().setVisible(RptTypeEnum.STATISTICS.getType().equals(rptType), "flexpanelap_sta");
        this.getView().setVisible(!RptTypeEnum.STATISTICS.getType().equals(rptType), "flexpanelap_del");
        // Statistics reports show separate row and column rule panels. The text fields are display
        // labels derived from the stored numbers: the column through ExcelUtils.int2pos, the row
        // as row + 1.
        if (RptTypeEnum.STATISTICS.getType().equals(rptType)) {
            final int len = cols.size();
            for (int indexC = 0; indexC < len; indexC++) {
                this.getModel().setValue("textcol", ExcelUtils.int2pos(cols.get(indexC).getInt("col")), indexC);
            }
            this.getView().updateView("colentryentity");
            final int rowCount = rows.size();
            for (int indexR = 0; indexR < rowCount; indexR++) {
                this.getModel().setValue("textrow", rows.get(indexR).getInt("row") + 1, indexR);
            }
            this.getView().updateView("rowentryentity");
            // The first row of each non-empty grid is selected so a current row exists for the
            // row-index lookups in propertyChanged, handleRuleEntryClick and saveLastClickRule, and
            // is loaded as a click on it would, so saveLastClickRule writes its own condition back.
            if (rows.size() > 0) {
                final EntryGrid entryGrid = this.getControl("rowentryentity");
                entryGrid.selectRows(0);
                this.handleRuleEntryClick("rowentryentity");
            }
            if (cols.size() > 0) {
                final EntryGrid entryGrid = this.getControl("colentryentity");
                entryGrid.selectRows(0);
                this.handleRuleEntryClick("colentryentity");
            }
        } else {
            // Detail reports edit columns through detailcolentryentity instead. It is rebuilt from
            // colentryentity here and copied back in beforeSaveBackOperation.
            setComboItems();
            final int len = cols.size();
            for (int indexC = 0; indexC < len; indexC++) {
                this.getModel().createNewEntryRow("detailcolentryentity");
                final DynamicObject col = cols.get(indexC);
                // The column number is stored as a string so it matches the combo values that
                // setComboItems builds with String.valueOf.
                this.getModel().setValue("detailcol", col.getString("col"), indexC);
                this.getModel().setValue("detailfield", col.get("colv"), indexC);
            }
            this.getView().updateView("detailcolentryentity");
        }
        // All the writes above are display or derived data, so the form is marked unchanged to
        // avoid a spurious unsaved-changes state.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void entryRowClick(final RowClickEvent evt) {
        evt.getSource();
        // The source's key is either "rowentryentity" or "colentryentity", the only grids
        // registered for row clicks.
        final CardEntry cardEntry = (CardEntry) evt.getSource();
        this.handleRuleEntryClick(cardEntry.getKey());
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        final String propName = args.getProperty().getName();
        // caltypeview and colvview are single header editors mirroring the current column entry
        // row, and each edit is written back to that row. Calc type "0" clears and hides the field
        // reference, so that row stores no colv.
        if (HRStringUtils.equals(propName, "caltypeview")) {
            final DynamicObjectCollection colEntry = this.getModel().getEntryEntity("colentryentity");
            if (colEntry.size() == 0) {
                return;
            }
            final String calType = (String) this.getModel().getValue(propName);
            final int rowIndex = this.getModel().getEntryCurrentRowIndex("colentryentity");
            // A negative index means no column row is current, so there is nowhere to write the
            // value.
            if (rowIndex < 0) {
                return;
            }
            if (HRStringUtils.equals("0", calType)) {
                this.getModel().setValue("colvview", null);
            }
            this.getView().setVisible(!HRStringUtils.equals("0", calType), "colvview");
            this.getModel().setValue("caltype", calType, rowIndex);
            return;
        } else if (HRStringUtils.equals(propName, "colvview")) {
            final DynamicObjectCollection colEntry = this.getModel().getEntryEntity("colentryentity");
            if (colEntry.size() == 0) {
                return;
            }
            final DynamicObject colv = (DynamicObject) this.getModel().getValue(propName);
            final int rowIndex = this.getModel().getEntryCurrentRowIndex("colentryentity");
            if (rowIndex < 0) {
                return;
            } else {
                this.getModel().setValue("colv", colv, rowIndex);
            }

        } else if (HRStringUtils.equals("datastrategy", propName)) {
            // 缓存"cache_datastrategy"有值时，说明本次变更是取消确认后恢复旧值所致，清除缓存后不再处理
            if (HRStringUtils.isNotEmpty(this.getPageCache().get("cache_datastrategy"))) {
                this.getPageCache().remove("cache_datastrategy");
                return;
            }

            // Only the first change entry is examined. A non-null old value means a strategy was
            // already in use, so existing rules would be invalidated and confirmation is needed.
            // The old id is cached first so that cancelling can restore it.
            final ChangeData[] changeSet = args.getChangeSet();
            if (Objects.nonNull(changeSet[0].getOldValue())) {
                this.getPageCache().put("cache_datastrategy", ((DynamicObject) changeSet[0].getOldValue()).getString("id"));
                // The warning text depends on the parent form's collecttype, so this path needs a
                // parent view with that field.
                String collectType = getView().getParentView().getModel().getDataEntity().getString("collecttype");
                if (String.valueOf(RptTypeEnum.DETAIL.getType()).equals(collectType)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("修改后，将清空“数据范围”、“列规则”，确定继续？",
                                    "SetQuickAccessFormPlugin_6", "sihc-soebs-business"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datastrategy_callback"));
                }else{
                    this.getView().showConfirm(
                            ResManager.loadKDString("修改后，将清空“数据范围”、“行列规则”，关闭反查设置，确定继续？",
                                "SetQuickAccessFormPlugin_5", "sihc-soebs-business"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("datastrategy_callback"));
                }

            } else {
                // 切换数据源 更新 数据来源为数据策略的人员业务对象字段
                syncDatasource();
                // First choice of a strategy: nothing to discard, so the data source and filter
                // grids are switched immediately. syncDatasource must run first because
                // initCondition reads "datasource".
                this.initDataStrategy();
            }
        }
    }

    /**
     * data_strategy 与 datasource 同步
     */
    private void syncDatasource() {
        DynamicObject dataStrategy = this.getModel().getDataEntity().getDynamicObject("datastrategy");

        // "datasource" holds the strategy's person business object. It is used as the filter
        // grids' entity number and as the objid filter for detail fields; no strategy leaves it
        // null.
        this.getModel().setValue("datasource", Objects.isNull(dataStrategy)?null : dataStrategy.getString("personbizobj"));
    }

    @Override
    public void confirmCallBack( final MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        final String callBackId = mbce.getCallBackId();
        final boolean yes = MessageBoxResult.Yes.equals(mbce.getResult());
        if ("datastrategy_callback".equals(callBackId)) {
            // Confirming discards the rules and re-targets the grids. The cached old id is removed
            // before anything else, so no later datastrategy change is mistaken for a revert.
            // "cache_UpdateDatastrategy" = "1" is handed to the parent on saveback.
            if (yes) {
                // 更新 数据来源为数据策略的人员业务对象字段
                syncDatasource();
                //清除缓存中的上一次的值
                this.getPageCache().remove("cache_datastrategy");
                this.getPageCache().put("cache_UpdateDatastrategy", "1");
                this.clearAllRuleData();
                this.initDataStrategy();
            } else {
                // Cancelling writes the old id back. That change fires propertyChanged again,
                // which finds "cache_datastrategy" still set, removes it and returns without
                // asking again.
                getModel().setValue("datastrategy",this.getPageCache().get("cache_datastrategy"));

            }
            return;
        }
    }

    /**
     * 清空所有填报规则
     */
    private void clearAllRuleData() {

        // Resets every rule to its empty state: the range condition, each column's field,
        // condition and calc type (back to "0"), the header mirrors, the detail fields and the row
        // conditions. Each grid is refreshed after its rows are changed in place.
        this.getModel().setValue("rangecondition_tag", null);

        DynamicObjectCollection colEntity = this.getModel().getEntryEntity("colentryentity");
        colEntity.forEach(entry -> {
            entry.set("colv", null);
            entry.set("colcondition_tag", null);
            entry.set("caltype", "0");
        });
        this.getModel().setValue("caltypeview", "0");
        this.getModel().setValue("colvview", null);
        this.getView().updateView("colentryentity");

        DynamicObjectCollection detailColEntity = this.getModel().getEntryEntity("detailcolentryentity");
        detailColEntity.forEach(entry -> {
            entry.set("detailfield", null);
        });
        this.getView().updateView("detailcolentryentity");

        DynamicObjectCollection rowEntity = this.getModel().getEntryEntity("rowentryentity");
        rowEntity.forEach(entry -> {
            entry.set("rowcondition_tag", null);
        });
        this.getView().updateView("rowentryentity");

        // The parked out-of-area rules belong to the discarded strategy as well, so they must not
        // be appended on the next saveback.
        this.getPageCache().removeBigObject("oldrows");
        this.getPageCache().removeBigObject("oldcols");

    }

    /**
     * 切换数据策略初始化数据
     */
    private void initDataStrategy() {
        // All three grids are rebuilt for the new "datasource". When no strategy is set, they are
        // only emptied and the method stops.
        this.initCondition("filtergridapcol");
        this.initCondition("filtergridaprow");
        this.initCondition("filtergridaprange");
        if (Objects.isNull(this.getModel().getValue("datastrategy"))) return;
        // Unlike afterBindData, the report type here comes only from the show parameter. Without
        // it, only the grids are rebuilt.
        final String rptType = this.getView().getFormShowParameter().getCustomParam("rpttype");

        final DynamicObjectCollection cols = this.getModel().getDataEntity(true).getDynamicObjectCollection("colentryentity");
        final DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("rowentryentity");
        // Repeats the label refresh and first-row selection of afterBindData, so a current row
        // again exists after the rules are cleared.
        if (RptTypeEnum.STATISTICS.getType().equals(rptType)) {
            final int len = cols.size();
            for (int indexC = 0; indexC < len; indexC++) {
                this.getModel().setValue("textcol", ExcelUtils.int2pos(cols.get(indexC).getInt("col")), indexC);
            }
            this.getView().updateView("colentryentity");
            final int rowCount = rows.size();
            for (int indexR = 0; indexR < rowCount; indexR++) {
                this.getModel().setValue("textrow", rows.get(indexR).getInt("row") + 1, indexR);
            }
            this.getView().updateView("rowentryentity");
            if (rows.size() > 0) {
                final EntryGrid entryGrid = this.getControl("rowentryentity");
                entryGrid.selectRows(0);
                this.handleRuleEntryClick("rowentryentity");
            }
            if (cols.size() > 0) {
                final EntryGrid entryGrid = this.getControl("colentryentity");
                entryGrid.selectRows(0);
                this.handleRuleEntryClick("colentryentity");
            }
        }
    }


    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        // Filter grid contents are copied into the model first so that saveCheck validates the
        // conditions the user currently sees. A failed check cancels the save.
        if ("save".equals(formOperate.getOperateKey())){
            final String rptType = beforeSaveBackOperation();
            if (this.saveCheck(rptType, this.getView())) {
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals("saveback",operateKey)){
            // The same model preparation as for "save" is done here, but after the operation,
            // because saveback does not persist anything itself. updateCache keeps the model cache
            // in step with those writes.
            final String rptType = beforeSaveBackOperation();
            getModel().updateCache();

            // Nothing is returned unless the operation succeeded and the check passes. The dialog
            // then stays open for corrections.
            if (!afterDoOperationEventArgs.getOperationResult().isSuccess())return;
            if (this.saveCheck(rptType, this.getView())) {return;}
            final RapidAccessDto rapidAccessDto = new RapidAccessDto(this.getModel().getDataEntity(true));
            final List<RowDim> rowDims = rapidAccessDto.getRowDims();
            // Rules parked in afterCreateNewData as outside the area are added to the lists taken
            // from the DTO before convertDynamicObject builds the result for the parent.
            final String oldRowObj = this.getPageCache().getBigObject("oldrows");
            if (!HRStringUtils.isEmpty(oldRowObj))
                rowDims.addAll(JSONArray.parseArray(oldRowObj,RowDim.class));
            final List<ColIndex> colIndexs = rapidAccessDto.getColIndexs();
            final String oldColObj = this.getPageCache().getBigObject("oldcols");
            if (!HRStringUtils.isEmpty(oldColObj))
                colIndexs.addAll(JSONArray.parseArray(oldColObj,ColIndex.class));
            this.getView().returnDataToParent(
                    MapInitHelper.ofMap(
                            "data", rapidAccessDto.convertDynamicObject(),
                            "cache_UpdateDatastrategy", getPageCache().get("cache_UpdateDatastrategy")));
            // The flag is sent once with this result and then removed.
            this.getPageCache().remove("cache_UpdateDatastrategy");
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("快速填报规则设置成功。",
                    "SetQuickAccessFormPlugin_0","sihc-soehrr-formplugin"));
            this.getView().close();
        }
    }

    /**
     * Moves editor state into the model before checking or returning. The range grid is always
     * serialized, and the report type is resolved as in afterBindData and returned to the caller.
     */
    private String beforeSaveBackOperation() {
        this.getModel().setValue("rangecondition_tag", getConditionStr("filtergridaprange"));
        String rptType = getView().getFormShowParameter().getCustomParam("rpttype");
        if (HRStringUtils.isEmpty(rptType)) {
            final DynamicObject rptTpl = (DynamicObject) this.getModel().getValue("reportconfid");
            rptType = rptTpl.getString("rpttype");
        }
        // For detail reports colentryentity is discarded and rebuilt from the detail rows, copying
        // column number and field. Example: detail rows with columns "3" and "5" become column
        // entries 3 and 5, in the same order.
        if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
            getModel().deleteEntryData("colentryentity");
            final DynamicObjectCollection detailcolentryentitys = getModel().getDataEntity(true).getDynamicObjectCollection("detailcolentryentity");
            final int len = detailcolentryentitys.size();
            for (int index = 0; index < len; index++) {
                getModel().createNewEntryRow("colentryentity");
                getModel().setValue("col", detailcolentryentitys.get(index).getInt("detailcol"), index);
                getModel().setValue("colv", detailcolentryentitys.get(index).get("detailfield"), index);
            }
        } else {
            // Conditions are written to an entry row only when another row is clicked, so the row
            // still shown in the row and column grids must be written now or its last edit is
            // lost.
            this.saveLastClickRule();
        }
        return rptType;
    }


    @Override
    public void beforeF7Select( final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        // Field pickers are blocked until a strategy is chosen. Detail fields are limited to the
        // data source's object and sorted by "sort".
        if ("detailfield".equals(name)) {
            if (Objects.isNull(this.getModel().getValue("datastrategy"))) {
                beforeF7SelectEvent.setCancel(true);
            } else {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("objid", "=", this.getModel().getValue("datasource")));
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                        .setOrderBy("sort");
            }
        } else if ("colvview".equals(name)) {
            // The column field picker is only ordered; it is not filtered by data source here.
            if (Objects.isNull(this.getModel().getValue("datastrategy"))) {
                beforeF7SelectEvent.setCancel(true);
            } else
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                        .setOrderBy("sort");
        } else if ("datastrategy".equals(name)) {
            // Strategy choices are limited to the ids returned for the "reportclassify" show
            // parameter, which is unboxed to a long and so must be present.
            final long classifyId = this.getView().getFormShowParameter().getCustomParam("reportclassify");
            final List<Long> dataStrategys = QuickFillConfigQueryService.getAuditReportClassDataStrategys(classifyId);
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id","in", dataStrategys));
        }
    }

    /***
     * 设置明细列下拉项
     */
    private void setComboItems() {
        // Builds the detail column dropdown from the fill area. Each item's value is the absolute
        // column number as text and its caption is ExcelUtils.int2pos of that number. Example:
        // start column 2 with a span of 3 gives values "2", "3" and "4".
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        String areaPoint = parameter.getCustomParam("fillarea");

        // fillarea 为空时，根据报表分录查询填报区域
        if (HRStringUtils.isEmpty(areaPoint)){
            areaPoint = getAreaPointByRpt();
        }
        // If no area point is found either way, the dropdown keeps its existing items.
        if (HRStringUtils.isNotEmpty(areaPoint)) {
            final SpreadSelector selector = new SpreadSelector(areaPoint);
            final int startC = selector.getStartCol();
            final int fillAreaCol = selector.getSpanCol();
            final List<ComboItem> comboItems = new ArrayList<>(fillAreaCol);
            for (int index = 0; index < fillAreaCol; index++) {
                comboItems.add(new ComboItem(new LocaleString(ExcelUtils.int2pos(index + startC)), String.valueOf(index + startC)));
            }
            final ComboEdit comboEdit = this.getControl("detailcol");
            comboEdit.setComboItems(comboItems);
        }
    }

    /**
     * 根据报表分录查询填报区域
     *
     * @return String
     */
    private String getAreaPointByRpt() {
        // Looks up areas of the fill and dynamic-summary kinds for the current report entry and
        // uses the first one's area point. No match yields an empty string, which setComboItems
        // treats as no area.
        final DynamicObject dataEntity = getModel().getDataEntity();
        final long repEntryId = dataEntity.getLong("repentryid");
        final DynamicObject[] fillArea = RptTplAreaService.ins().loadByRptEntryIds(Lists.newArrayList(repEntryId), Lists.newArrayList(AreaSettingEnum.FILL, AreaSettingEnum.DYNAMIC_SUMMARY));
        if (HRArrayUtils.isNotEmpty(fillArea)) {
            return fillArea[0].getString("areapoint");
        }
        return "";
    }

    /**
     * 处理行和列的规则分录的点击
     *
     * @param entryName 分录名称
     */
    private void handleRuleEntryClick(final String entryName) {
        // One filter grid is shared by all rows of an axis, so a click must save the grid into the
        // previously shown row and then load the clicked row's condition. Without a strategy the
        // grids have no fields, so clicks are ignored.
        if (Objects.isNull(this.getModel().getValue("datastrategy"))) {
            return;
        }
        final String filterGridName = HRStringUtils.equals("rowentryentity", entryName) ? "filtergridaprow" : "filtergridapcol";
        final String conditionField = HRStringUtils.equals("rowentryentity", entryName) ? "rowcondition_tag" : "colcondition_tag";
        //表单状态
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //当前单击行的行号
        final int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);

        // For the column grid, the clicked row's calc type and field are copied into the header
        // editors. propertyChanged then writes edits to those editors back to this row.
        if (HRStringUtils.equals("colentryentity", entryName)) {
            final String calType = (String) this.getModel().getValue("caltype", rowIndex);
            this.getModel().setValue("caltypeview", calType);
            DynamicObject colv = (DynamicObject) this.getModel().getValue("colv", rowIndex);
            this.getModel().setValue("colvview", colv);
        }

        //当前状态下的过滤器值
        final String fcString = this.getConditionStr(filterGridName);

        // The key is per entry, for example "rowentryentitylastRowIndex", so row and column grids
        // track their last row separately.
        String lastRowIndexString = this.getPageCache().get(entryName+"lastRowIndex");
        //上次单击的行号缓存
        if (HRStringUtils.isNotEmpty(lastRowIndexString)) {
            final int lastRowIndex = Integer.parseInt(lastRowIndexString);
            // Clicking the row already shown only re-applies the current grid state; nothing is
            // saved or reloaded.
            if (lastRowIndex == rowIndex) {
                this.setConditionValue(filterGridName, fcString);
                return;
            }
            // 若表格的行数变少 在删除行号变更时导致缓存和模型存储的行数不一致，为了防止报错
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryName);
            // After rows are deleted, the cached index can point past the last row. Example: three
            // rows, row 2 last clicked, one or two rows deleted leave size 2 or 1, so the write is
            // skipped.
            if (lastRowIndex < entryRows.size()) {
                //把当前的条件记录下来
                this.getModel().setValue(conditionField, fcString, lastRowIndex);
            }
        }
        this.getPageCache().put(entryName+"lastRowIndex", String.valueOf(rowIndex));
        String condition = (String) this.getModel().getValue(conditionField, rowIndex);
        // Empty conditions are routed to clearFilterGrid because setConditionValue ignores empty
        // strings, which would leave the previous row's filter showing.
        if (HRStringUtils.isNotEmpty(condition)) {
            // 为过滤器赋值
            this.setConditionValue(filterGridName, condition);
        } else {
            this.clearFilterGrid(filterGridName);
        }
        // In view status the grid is disabled after each load, so conditions can be inspected but
        // not edited.
        if (status.equals(OperationStatus.VIEW)) {
            this.getView().setEnable(Boolean.FALSE, filterGridName);
        }
    }

    /**
     * 保存最后一次点击的规则
     */
    private void saveLastClickRule() {
        // Each grid's current state goes to the current row of its entry; an unsaved grid edit for
        // any other row is not kept.
        final int rowIndex = this.getModel().getEntryCurrentRowIndex("rowentryentity");
        this.getModel().setValue("rowcondition_tag", this.getConditionStr("filtergridaprow"), rowIndex);
        final int colIndex = this.getModel().getEntryCurrentRowIndex("colentryentity");
        this.getModel().setValue("colcondition_tag", this.getConditionStr("filtergridapcol"), colIndex);
    }

    /**
     * 为过滤器赋值
     *
     * @param filterGridName 过滤器名称
     * @param condition      条件序列化后的值
     */
    private void setConditionValue(final String filterGridName, final String condition) {
        // Null or empty conditions leave the grid untouched, so callers that need an empty grid
        // must clear it explicitly.
        if (HRStringUtils.isEmpty(condition)) {
            return;
        }
        final FilterGrid filterGrid = this.getView().getControl(filterGridName);
        // The string is the JSON made by getConditionStr and stored in the *_condition_tag fields.
        final FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        filterGrid.SetValue(filterCondition);
    }

    /**
     * 清空过滤器的条件
     *
     * @param filterGridName 过滤器名称
     */
    private void clearCondition(final String filterGridName) {
        final FilterGrid filterGrid = this.getControl(filterGridName);
        filterGrid.getFilterFieldKeys()
                .clear();
        // Filter columns are emptied only when no strategy is set. With a strategy the columns
        // stay and just the keys and value are reset.
        DynamicObject dataStrategy = getModel().getDataEntity().getDynamicObject("datastrategy");
        if(Objects.isNull(dataStrategy)) {
            filterGrid.getFilterColumns()
                    .clear();
        }
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
        this.getView().updateView(filterGridName);
    }

    /**
     * 过滤器:清空控件值
     *
     * @param filterGridName 过滤器名称
     */
    private void clearFilterGrid(final String filterGridName) {
        // Resets only the grid's value; its entity and field list stay as initCondition set them.
        FilterCondition filterCondition = new FilterCondition();
        final FilterGrid filterGrid = this.getView().getControl(filterGridName);
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
        this.getView().updateView(filterGridName);
    }

    /**
     * 初始化过滤器
     *
     * @param conditionName 过滤器名称
     */
    private void initCondition(final String conditionName) {
        // The grid's columns, keys and value are always reset first, so no fields or conditions
        // from a previous strategy remain.
        final DynamicObject dataStrategy = getModel().getDataEntity().getDynamicObject("datastrategy");
        final FilterGrid filterGrid = this.getView().getControl(conditionName);
        filterGrid.getFieldColumns()
                .clear();
        filterGrid.getFilterFieldKeys()
                .clear();
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
        if(Objects.isNull(dataStrategy)){
            filterGrid.getFilterColumns().clear();
            this.getView().updateView(conditionName);
            return;
        }
        // The grid is bound to the data source entity. Its selectable fields are the
        // soehrr_reportfield records of that object whose purpose text contains ",0," bounded by
        // commas, in "sort" order.
        final String entityNumber = (String) this.getModel().getValue("datasource");
        filterGrid.setEntityNumber(entityNumber);
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_reportfield");
        final QFilter qFilter = new QFilter("objid", "=", entityNumber);
        qFilter.and("purpose","like","%,0,%");
        final DynamicObject[] fields = serviceHelper.query("number", new QFilter[]{qFilter}, "sort asc");
        final List<String> fieldList = Arrays.stream(fields)
                .map(field -> field.getString("number"))
                .collect(Collectors.toList());
        filterGrid.setFilterFieldKeys(fieldList);
        this.getView().updateView(conditionName);
    }

    /**
     * 将条件转化为字符串
     *
     * @param filterGridName 过滤器名称
     * @return String
     */
    private String getConditionStr(final String filterGridName) {
        // Serializes the grid's current condition to JSON. This is the form stored in the
        // condition tag fields and parsed back by setConditionValue.
        final FilterGrid filterGrid = this.getView().getControl(filterGridName);
        final FilterCondition filterCondition = filterGrid.getFilterGridState()
                .getFilterCondition();
        return SerializationUtils.toJsonString(filterCondition);
    }

}
