/*
 * Maintains the detail data of fill tasks: it deletes detail records, flags a task after detail
 * import, and removes training or competition entry rows from detail reports by entry id.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;

/**
 * @description 填报任务明细数据服务
 */
public class GzReportService {

    private static final String GZ_REPORT = "soehrr_gzreport";

    /**
     * 删除明细实体中选中的数据
     */
    public void delete(Object[] ids, String entityNumber) {
        // Deletes by id from whatever entity the caller names.
        DeleteServiceHelper.delete(entityNumber, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 导入明细数据后更新填报任务：已取数待快速填数，且明细数据在填数后有修改
     */
    public void update(Long fillTaskId, Long reportClassifyId, String entityId) {
        // Marks the task as pulled and awaiting quick fill, then flags its detail data as changed
        // since the last fill.
        FillTaskService.ins().setFastFillStatusPullFinish(fillTaskId);
        FillTaskService.ins().updateIsModifyAfterFill(fillTaskId, true);
    }

    /**
     * 按分录id删除明细行的培训分录；分录已不存在时返回 false
     */
    public Boolean deleteTrainEntityById(List<Long> entryIds) {
        return deleteEntryRows("trainentity", entryIds);
    }

    /**
     * 按分录id删除明细行的竞赛分录；分录已不存在时返回 false
     */
    public Boolean deleteCompeteEntityById(List<Long> entryIds) {
        return deleteEntryRows("competeentity", entryIds);
    }

    private boolean deleteEntryRows(String entry, List<Long> entryIds) {
        // Finds only the reports that own at least one of the entry ids.
        DynamicObject[] reports = BusinessDataServiceHelper.load(GZ_REPORT, "id", new QFilter(entry + ".id", "in", entryIds).toArray());
        if (reports.length == 0) {
            return false;
        }
        for (DynamicObject report : reports) {
            // Each report keeps its other entry rows; only rows whose id is in the list are
            // removed.
            report.getDynamicObjectCollection(entry).removeIf(row -> entryIds.contains(row.getLong("id")));
        }
        // All affected reports are saved in one call.
        SaveServiceHelper.save(reports);
        return true;
    }
}
