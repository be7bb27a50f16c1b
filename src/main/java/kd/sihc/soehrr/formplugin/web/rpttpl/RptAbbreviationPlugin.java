/*
 * Edits short names for the cells of a report's fill area, one tab per spreadsheet row, using two
 * entry grids. The grid "entryentity" holds every cell (row, col, abbreviation). The grid
 * "dispentry" shows only the cells of the selected row. The fill area, the report ids and any
 * earlier settings come in through the form's custom parameters. createNewData builds the cell
 * list, afterBindData adds the row tabs, and tabSelected fills dispentry for the chosen row.
 * setCurTabValue writes dispentry edits back into entryentity, keyed on the tab key stored in the
 * page cache. It runs before every tab switch, save check and return to the parent, so edits are
 * not lost.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soehrr.common.report.dto.CellAbbreviationDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * 描述：单元格简称设置。
 */
public class RptAbbreviationPlugin extends HRDataBaseEdit implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab listener must be registered here so that tabSelected is called when the user
        // switches rows.
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object serializedDto = customParams.get(CellAbbreviationDto.class.getName());
        Object fillArea = customParams.get("fillarea");
        // With no "fillarea" parameter no data entity is set here, and afterBindData adds no tabs.
        if (fillArea != null) {
            SpreadSelector spreadSelector = new SpreadSelector((String) fillArea);

            // Every cell of the fill area becomes a (row, col) pair that must have an entry.
            List<Pair<Integer, Integer>> pairs = spreadSelector.convertRegionToPairs();
            CellAbbreviationDto cellAbbreviationDto;
            if (serializedDto != null) {
                // Earlier settings are passed in as a serialized, gzipped string under the DTO's
                // class name. Existing entries keep their abbreviations, and only cells not
                // already in the list are added.
                cellAbbreviationDto = (CellAbbreviationDto) GzipTools.deSerializedBytes((String) serializedDto);
                List<CellAbbreviationDto.CellAbbrevEntry> cellAbbrevEntries = cellAbbreviationDto.getCellAbbrevEntries();
                pairs.forEach(pair -> {
                    Integer row = pair.getLeft();
                    Integer col = pair.getRight();
                    CellAbbreviationDto.CellAbbrevEntry cellAbbrevEntry = new CellAbbreviationDto.CellAbbrevEntry();
                    cellAbbrevEntry.setRow(row);
                    cellAbbrevEntry.setCol(col);
                    // Whether a cell is already present is decided by CellAbbrevEntry equality,
                    // checked on a new entry that has only row and col set.
                    if (!cellAbbrevEntries.contains(cellAbbrevEntry)) {
                        cellAbbrevEntries.add(cellAbbrevEntry);
                    }
                });
                // Sorts by row, then by column. For example (2,5), (3,0) and (2,1) become (2,1),
                // (2,5), (3,0).
                cellAbbrevEntries.sort((cellAbbrevEntry, cellAbbrevEntry2) -> {
                    int compareRes;
                    Integer row = cellAbbrevEntry.getRow();
                    Integer row2 = cellAbbrevEntry2.getRow();
                    compareRes = Integer.compare(row, row2);
                    if (compareRes == 0) {
                        Integer col = cellAbbrevEntry.getCol();
                        Integer col2 = cellAbbrevEntry2.getCol();
                        return Integer.compare(col, col2);
                    } else {
                        return compareRes;
                    }
                });

            } else {
                // 生成新的数据
                List<CellAbbreviationDto.CellAbbrevEntry> cellAbbrevEntries = Lists.newArrayList();
                cellAbbreviationDto = new CellAbbreviationDto();
                cellAbbreviationDto.setEntityId("soehrr_rptabbreviation");
                // Missing "id" or "repentryid" parameters become report id 0 and entry id 0.
                cellAbbreviationDto.setReportId(Long.parseLong(customParams.getOrDefault("id", "0").toString()));
                cellAbbreviationDto.setRepEntryId(Long.parseLong(customParams.getOrDefault("repentryid", "0").toString()));
                cellAbbreviationDto = getCellAbbreviationDto(cellAbbreviationDto, cellAbbrevEntries, pairs);
            }

            e.setDataEntity(cellAbbreviationDto.convertDynamicObject());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only a new form takes the report config id and entry id from the parameters; an opened
        // record keeps its stored values.
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("reportconfid", customParams.get("id"));
            this.getModel().setValue("repentryid", customParams.get("repentryid"));
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Tab tab = getView().getControl("tabap");

        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

        List<Integer> rowList = Lists.newArrayListWithExpectedSize(16);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fillArea = customParams.get("fillarea");
        if (fillArea != null) {
            SpreadSelector spreadSelector = new SpreadSelector((String) fillArea);

            String firstkey = null;
            // Adds one tab per distinct row that has at least one cell inside the fill area.
            // rowList stops the same row from getting a second tab.
            for (DynamicObject entry : entryentity) {
                int row = entry.getInt("row");
                int col = entry.getInt("col");
                // The entry's row and column are formatted as "row:col:1:1" and tested against the
                // fill area.
                boolean isInFillArea = new SpreadSelector(row + ":" + col + ":1:1").checkIsInArea(spreadSelector);
                if (!isInFillArea || rowList.contains(row)) {
                    continue;
                } else {
                    // The first row that gets a tab is remembered so that it can be activated once
                    // all tabs exist.
                    if (HRStringUtils.isEmpty(firstkey)) {
                        firstkey = String.valueOf(row);
                    }
                    TabPageAp tabPageAp = new TabPageAp();
                    tabPageAp.setId(String.valueOf(row));
                    tabPageAp.setKey(String.valueOf(row));
                    // Rows are zero-based in the data but shown one-based. Row 4 gets tab key "4"
                    // and the caption "5行".
                    tabPageAp.setName(new LocaleString((row + 1) + "行"));
                    tab.addControls(Lists.newArrayList(tabPageAp.createControl()));

                    rowList.add(row);
                }
            }
            tab.activeTab(firstkey);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.equals("saveback", operateKey)) {
            // Current tab edits are flushed into entryentity first, or abbreviations typed on the
            // open tab would not count in the check below.
            setCurTabValue();
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object fillArea = customParams.get("fillarea");
            if (fillArea != null){
                SpreadSelector spreadSelector = new SpreadSelector((String) fillArea);
                boolean result = false;
                // Saving is allowed as soon as one cell inside the fill area has a non-empty
                // abbreviation. With none, the save is cancelled and a tip is shown.
                for (DynamicObject entry : entryentity) {
                    int row = entry.getInt("row");
                    int col = entry.getInt("col");
                    String abbreviation = entry.getString("abbreviation");
                    boolean isInFillArea = new SpreadSelector(row + ":" + col + ":1:1").checkIsInArea(spreadSelector);
                    if (isInFillArea && HRStringUtils.isNotEmpty(abbreviation)){
                        result = true;
                        break;
                    }
                }

                if (!result){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求设置“单元格简称”。", "RptAbbreviationPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A failed operation returns nothing to the parent.
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        if ("saveback".equals(operateKey)) {
            // Flushes again so the returned entity holds the latest dispentry edits. The whole
            // data entity is then sent to the parent under the key "data".
            setCurTabValue();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("设置成功。", "RptAbbreviationPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
            this.getView().returnDataToParent(MapInitHelper.ofMap("data", this.getModel().getDataEntity(true)));
            this.getView().close();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Tab tabSelectEventSource = (Tab) tabSelectEvent.getSource();
        // Must run before the page cache is updated, because setCurTabValue writes to the row
        // stored under "curtabkey", which is still the tab being left.
        setCurTabValue();

        String currentTab = tabSelectEventSource.getCurrentTab();
        getPageCache().put("curtabkey", currentTab);
        // dispentry is rebuilt from nothing for each tab, so it only ever shows the selected row.
        getModel().deleteEntryData("dispentry");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fillArea = customParams.get("fillarea");
        if (fillArea != null) {
            SpreadSelector spreadSelector = new SpreadSelector((String) fillArea);
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // The tab key is the row number as text, so entries are matched by comparing it with
            // String.valueOf(row).
            List<DynamicObject> curEntryList = entryentity.stream().filter(entry -> HRStringUtils.equals(currentTab, String.valueOf(entry.getInt("row")))).
                    collect(Collectors.toList());
            List<DynamicObject> inAreaEntry = curEntryList.stream().filter(entry -> {
                int colIndex = entry.getInt("col");
                return new SpreadSelector(currentTab + ":"+colIndex+":1:1").checkIsInArea(spreadSelector);
            }).collect(Collectors.toList());

            // One display row is created per matching cell. tag advances only when a row is
            // written, so the i-th cell goes to the i-th created row.
            getModel().batchCreateNewEntryRow("dispentry", inAreaEntry.size());
            int tag = 0;
            for (DynamicObject entry : inAreaEntry) {
                int colIndex = entry.getInt("col");
                boolean isInFillArea = new SpreadSelector(currentTab + ":"+colIndex+":1:1").checkIsInArea(spreadSelector);
                if(!isInFillArea){
                    continue;
                }
                // The zero-based column index is shown in spreadsheet letter form through
                // ExcelUtils.int2pos. colindex keeps the number for the write-back.
                String colDisp = ExcelUtils.int2pos(colIndex);
                getModel().setValue("coldisp", colDisp, tag);
                getModel().setValue("colindex", colIndex, tag);
                getModel().setValue("dispname", entry.getLocaleString("abbreviation"), tag);
                tag++;
            }
        }

    }

    private void setCurTabValue() {
        String curtabKey = getPageCache().get("curtabkey");
        // Before any tab has been selected there is no cached key, and nothing is written back.
        if (!HRStringUtils.isEmpty(curtabKey)) {
            DynamicObjectCollection dispentry = getModel().getEntryEntity("dispentry");
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // 按“行_列”建立分录行索引，便于定位对应分录行

            Map<String, Integer> rowIndexMap = Maps.newHashMapWithExpectedSize(16);
            int index = 0;
            for (DynamicObject entry : entryentity) {
                int row = entry.getInt("row");
                int col = entry.getInt("col");
                // The index is each entry's position in entryentity. For example, the entry at row
                // 3, column 2 gets the key "3_2".
                rowIndexMap.put(row + "_" + col, index++);
            }
            for (DynamicObject entry : dispentry) {
                int colindex = entry.getInt("colindex");
                // A display row with colindex 2 on tab "3" is found under "3_2", and its dispname
                // is copied into that entry's abbreviation.
                Integer tag = rowIndexMap.get(curtabKey + "_" + colindex);
                ILocaleString dispname = entry.getLocaleString("dispname");

                getModel().setValue("abbreviation", dispname, tag);
            }
        }
    }

    /**
     * 补全填报区域内的单元格，并按行、列排序
     */
    private CellAbbreviationDto getCellAbbreviationDto(CellAbbreviationDto cellAbbreviationDto, List<CellAbbreviationDto.CellAbbrevEntry> cellAbbrevEntries, List<Pair<Integer, Integer>> pairs) {
        // Adds an empty entry for every fill-area cell not yet in the list, so the list covers the
        // whole area.
        pairs.forEach(pair -> {
            Integer row = pair.getLeft();
            Integer col = pair.getRight();
            CellAbbreviationDto.CellAbbrevEntry cellAbbrevEntry = new CellAbbreviationDto.CellAbbrevEntry();
            cellAbbrevEntry.setRow(row);
            cellAbbrevEntry.setCol(col);
            if (!cellAbbrevEntries.contains(cellAbbrevEntry)) {
                cellAbbrevEntries.add(cellAbbrevEntry);
            }
        });
        // Same row-then-column order as in createNewData, which is the order in which
        // afterBindData adds the tabs.
        cellAbbrevEntries.sort((cellAbbrevEntry, cellAbbrevEntry2) -> {
            int compareRes;
            Integer row = cellAbbrevEntry.getRow();
            Integer row2 = cellAbbrevEntry2.getRow();
            compareRes = Integer.compare(row, row2);
            if (compareRes == 0) {
                Integer col = cellAbbrevEntry.getCol();
                Integer col2 = cellAbbrevEntry2.getCol();
                return Integer.compare(col, col2);
            } else {
                return compareRes;
            }
        });
        cellAbbreviationDto.setCellAbbrevEntries(cellAbbrevEntries);
        return cellAbbreviationDto;
    }
}
