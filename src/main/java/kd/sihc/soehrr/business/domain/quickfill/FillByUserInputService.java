/*
 * Records which cells of a fill task sheet were edited by hand. Records are queried by task, sheet
 * number and cell position, and can be removed per task.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;

/**
 * @description 用户手工填写记录（soehrr_fillbyuserinput）服务
 */
public class FillByUserInputService extends HRBaseServiceHelper {

    public FillByUserInputService() {
        super(UserInputRecordDto.ENTITY_ID);
    }

    /**
     * 填报任务某工作表的手工填写记录
     */
    public DynamicObject[] query(long fillTaskId, String rptNum) {
        return loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId).and("rpttplnum", "=", rptNum).toArray());
    }

    /**
     * 填报任务中是否有单元格被手工修改过
     */
    public boolean hasUpdateCell(List<Long> fillTaskIds, String rptNum, int row, int col) {
        // True if any of the given tasks has a record for this sheet and cell; row and column must
        // use the same numbering the records were saved with.
        return isExists(new QFilter("filltask", "in", fillTaskIds).and("rpttplnum", "=", rptNum).and("row", "=", row).and("col", "=", col).toArray());
    }

    /**
     * 填报任务某工作表手工修改过的单元格
     */
    public List<Cell> getCurrentSheetCell(long fillTaskId, String rptNum) {
        // Maps each record to its row and column in query order; no records give an empty list.
        return Arrays.stream(query(fillTaskId, rptNum)).map(record -> new Cell(record.getInt("row"), record.getInt("col"))).collect(Collectors.toList());
    }

    /**
     * 删除填报任务的手工填写记录
     */
    public void delete(Long fillTaskId) {
        deleteByFilter(new QFilter("filltask", "=", fillTaskId).toArray());
    }
}
