/*
 * Maps one user-filled cell of a fill task between its stored record and the report cache, keyed
 * by task id, template number, row and column, all fixed at construction. New records start with
 * id 0 and the fixed entity id, while loaded ones take id, entity, template and version entry
 * through readHead.
 */
package kd.sdk.sihc.soehrr.common.filltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * @description 用户手工填写记录（soehrr_fillbyuserinput）：填报任务中用户修改过的单元格
 */
public class UserInputRecordDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_ID = "soehrr_fillbyuserinput";

    private final long fillTaskId;
    private final String rptNum;
    private final int row;
    private final int col;

    public UserInputRecordDto(long fillTaskId, String rptNum, int row, int col) {
        setEntityId(ENTITY_ID);
        this.fillTaskId = fillTaskId;
        this.rptNum = rptNum;
        this.row = row;
        this.col = col;
    }

    /**
     * The entity id comes from the record's own type through readHead, not from ENTITY_ID.
     */
    public UserInputRecordDto(DynamicObject record) {
        readHead(record);
        this.fillTaskId = record.getLong("filltask");
        this.rptNum = record.getString("rpttplnum");
        this.row = record.getInt("row");
        this.col = record.getInt("col");
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    @Override
    public DynamicObject convertDynamicObject() {
        // Writes back the same four fields the loading constructor reads, on top of the head
        // fields from newDynamicObject.
        DynamicObject record = newDynamicObject();
        record.set("filltask", fillTaskId);
        record.set("rpttplnum", rptNum);
        record.set("row", row);
        record.set("col", col);
        return record;
    }
}
