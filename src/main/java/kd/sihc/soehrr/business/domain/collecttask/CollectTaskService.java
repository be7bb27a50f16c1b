/*
 * Finds the reporting-object rows of a collection task (entity soehrr_collecttask) that belong to
 * given reporting units and turns them into template number and name pairs for the sheet
 * drop-downs. It also counts summary versions, checks whether fill tasks have issued lower-level
 * collection tasks, and checks the current user's permission on a task. Both public row lookups
 * turn their input into a set of unit ids. They then go through the private getFillObjs, which
 * keeps only the first row per template, in row order.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;

/**
 * @description 数据采集任务服务
 */
public class CollectTaskService extends HRBaseServiceHelper {

    /**
     * Single shared instance; the constructor is private, so callers use ins().
     */
    private static final CollectTaskService INSTANCE = new CollectTaskService();

    private CollectTaskService() {
        // Binds the inherited load and query helpers to the collection task entity.
        super("soehrr_collecttask");
    }

    public static CollectTaskService ins() {
        return INSTANCE;
    }

    /**
     * 填报单位的填报对象行（按行序，同一模板只取一次），行上带采集任务的年度（year）
     */
    public List<DynamicObject> getFillObjs(Long solutionId, long exeunitId) {
        return getFillObjs(solutionId, Collections.singleton(exeunitId));
    }

    /**
     * 所选填报任务的填报单位的填报对象行（按行序，同一模板只取一次）
     */
    public List<DynamicObject> getFillObjsOfFillTasks(Long solutionId, List<Long> fillTaskIds) {
        // Each fill task contributes its reporting unit id; the set merges fill tasks of the same
        // unit.
        return getFillObjs(solutionId, Arrays.stream(FillTaskService.ins().getFillTasks(fillTaskIds))
                .map(fillTask -> fillTask.getLong("exeunit.id")).collect(Collectors.toSet()));
    }

    private List<DynamicObject> getFillObjs(Long solutionId, Set<Long> exeunitIds) {
        // The solution id is used as the collection task's primary key.
        DynamicObject collectTask = loadSingle(solutionId);
        // Keyed by template number; insertion order keeps the row order of taskfillobjs.
        Map<String, DynamicObject> fillObjs = new LinkedHashMap<>();
        if (collectTask == null) {
            // A missing collection task gives an empty, modifiable list rather than null.
            return new ArrayList<>();
        }
        for (DynamicObject fillObj : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            // A row is kept if any of its fill units is among the requested units; an empty unit
            // set matches no row.
            if (fillObj.getDynamicObjectCollection("fillunits").stream().anyMatch(unit -> exeunitIds.contains(unit.getLong("fbasedataid_id")))) {
                // Copies the task's year onto the loaded row object so callers can read it from
                // the row; nothing is saved here.
                fillObj.set("year", collectTask.get("year"));
                // putIfAbsent keeps the first row per template. Example: rows A(unit 5), B(unit
                // 7), A(unit 5) with units {5} give [first A].
                fillObjs.putIfAbsent(fillObj.getString("rpttpl.number"), fillObj);
            }
        }
        return new ArrayList<>(fillObjs.values());
    }

    /**
     * 所选填报任务的报表模板（编码，名称），按填报对象行序
     */
    public List<Pair<String, String>> getCollectRpttplNumberAndNames(Long solutionId, List<Long> fillTaskIds) {
        return getFillObjsOfFillTasks(solutionId, fillTaskIds).stream()
                .map(fillObj -> Pair.of(fillObj.getString("rpttpl.number"), fillObj.getString("rpttpl.name"))).collect(Collectors.toList());
    }

    public DynamicObject getCollectInfo(Long collectTaskId, String selectProperties) {
        // Loads only the requested properties of the task with this id.
        return queryOne(selectProperties, collectTaskId);
    }

    /**
     * 采集任务的下一个汇总版本号
     */
    public int getCollecSumSerialNum(Long collectTaskId) {
        // Counts the existing summary tasks of this collection task and adds one; with 2 existing
        // the result is 3.
        return SumTaskService.ins().query("id", new QFilter("collecttask", "=", collectTaskId).toArray()).length + 1;
    }

    /**
     * 是否已由采集任务的填报任务下发了下级采集任务
     */
    public boolean isIssuedOfFillTaskByCtaskGen(Long collectTaskId) {
        // True if any fill task of this solution has a non-zero hatchsolution, that is, it issued
        // a lower-level collection task.
        return FillTaskService.ins().isExists(new QFilter("solution", "=", collectTaskId).and("hatchsolution", "!=", 0L).toArray());
    }

    /**
     * 当前用户是否可管理采集任务：可管理其分配单位（有全部权限时不再校验），且有其取数组织的权限
     */
    public boolean checkPerm(Long collectTaskId, IFormView view) {
        DynamicObject collectTask = loadSingle(collectTaskId);
        AuthorizedOrgResult adminOrgs = new CollectTaskApplicationService().getUserAdminOrgs(
                "soehrr_collecttask", "disunit", view.getFormShowParameter().getCheckRightAppId());
        // If the user has all-org rights this returns true at once. If the task's distribution
        // unit is not among the permitted orgs, it returns false.
        if (adminOrgs != null && (adminOrgs.isHasAllOrgPerm() || !adminOrgs.getHasPermOrgs().contains(collectTask.getLong("disunit.id")))) {
            return adminOrgs.isHasAllOrgPerm();
        }
        // Reached when no admin-org result came back or the distribution unit is permitted; next
        // the fetch org of the task is checked.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        // A null permission result is treated as permitted.
        return permOrgs == null || permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(collectTask.getLong("org.id"));
    }

    /**
     * 填报单位的报表模板（编码，名称），按填报对象行序
     */
    public List<Pair<String, String>> getCollectRpttplNumberAndNames(Long solutionId, long exeunitId) {
        // Same pairs as the fill-task overload, but for a single reporting unit.
        return getFillObjs(solutionId, exeunitId).stream()
                .map(fillObj -> Pair.of(fillObj.getString("rpttpl.number"), fillObj.getString("rpttpl.name"))).collect(Collectors.toList());
    }
}
