/*
 * Holds one rapid-fill rule of a template version: a data strategy key, a data source, a range
 * condition, and lists of row and column rules. dyConvert2Dto fills it from a record with the
 * entity id forced to ENTITY_ID, and convertDynamicObject writes the same fields back, turning
 * stored keys into references through ref. An instance made with the no-argument constructor has
 * no entity id until setEntityId is called.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;

/**
 * @description 快速填报规则（soehrr_rapidaccess）：取数策略、数据源、数据范围及行列规则
 */
public class RapidAccessDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_ID = "soehrr_rapidaccess";

    private long datastrategy;
    private String datasource;
    private String rangeCondition;
    private List<RowDim> rowDims = new ArrayList<>();
    private List<ColIndex> colIndexs = new ArrayList<>();

    public RapidAccessDto() {
    }

    public RapidAccessDto(DynamicObject rapidAccess) {
        dyConvert2Dto(rapidAccess);
    }

    public void dyConvert2Dto(DynamicObject rapidAccess) {
        readHead(rapidAccess);
        // Overrides the entity id that readHead took from the record's type with the fixed one.
        setEntityId(ENTITY_ID);
        this.datastrategy = rapidAccess.getLong("datastrategy");
        this.datasource = rapidAccess.getString("datasource");
        this.rangeCondition = rapidAccess.getString("rangecondition_tag");
        // Rules are appended to the current lists, so calling this on a filled dto adds to its
        // rules instead of replacing them.
        for (DynamicObject row : rapidAccess.getDynamicObjectCollection("rowentryentity")) {
            rowDims.add(new RowDim(row.getInt("row"), row.getString("rowcondition_tag")));
        }
        for (DynamicObject col : rapidAccess.getDynamicObjectCollection("colentryentity")) {
            // Checks the raw value first so a rule with no report field keeps null rather than a
            // number.
            Long colValue = col.get("colv") == null ? null : col.getLong("colv");
            colIndexs.add(new ColIndex(col.getInt("col"), col.getString("colcondition_tag"), colValue, col.getString("caltype")));
        }
    }

    /**
     * Boxes the stored key, so the result is never null; an unset strategy reads as 0.
     */
    public Long getDatastrategy() {
        return datastrategy;
    }

    public String getDataSource() {
        return datasource;
    }

    public String getRangeCondition() {
        return rangeCondition;
    }

    public List<RowDim> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<RowDim> rowDims) {
        this.rowDims = rowDims;
    }

    public List<ColIndex> getColIndexs() {
        return colIndexs;
    }

    public void setColIndexs(List<ColIndex> colIndexs) {
        this.colIndexs = colIndexs;
    }

    @Override
    public DynamicObject convertDynamicObject() {
        DynamicObject rapidAccess = newDynamicObject();
        // ref gives null for key 0, so an unset strategy is written as an empty reference.
        rapidAccess.set("datastrategy", ref("soehrr_datastrategy", datastrategy));
        rapidAccess.set("datasource", datasource);
        rapidAccess.set("rangecondition_tag", rangeCondition);
        DynamicObjectCollection rows = rapidAccess.getDynamicObjectCollection("rowentryentity");
        for (RowDim rowDim : rowDims) {
            DynamicObject row = rows.addNew();
            row.set("row", rowDim.getRow());
            row.set("rowcondition_tag", rowDim.getRowCondition());
        }
        DynamicObjectCollection cols = rapidAccess.getDynamicObjectCollection("colentryentity");
        for (ColIndex colIndex : colIndexs) {
            DynamicObject col = cols.addNew();
            col.set("col", colIndex.getCol());
            // Null and 0 both become an empty reference; any other key becomes a
            // soehrr_reportfield reference.
            col.set("colv", colIndex.getColValue() == null ? null : ref("soehrr_reportfield", colIndex.getColValue()));
            col.set("colcondition_tag", colIndex.getColCondition());
            col.set("caltype", colIndex.getCalType());
        }
        return rapidAccess;
    }
}
