package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 数据采集任务服务
 */
public class CollectTaskService extends HRBaseServiceHelper {

    private static final CollectTaskService INSTANCE = new CollectTaskService();

    private CollectTaskService() {
        super("soehrr_collecttask");
    }

    public static CollectTaskService ins() {
        return INSTANCE;
    }

    /**
     * 填报单位的填报对象行（按行序，同一模板只取一次），行上带采集任务的年度（year）
     */
    public List<DynamicObject> getFillObjs(Long solutionId, long exeunitId) {
        DynamicObject collectTask = loadSingle(solutionId);
        Map<String, DynamicObject> fillObjs = new LinkedHashMap<>();
        if (collectTask == null) {
            return new ArrayList<>();
        }
        for (DynamicObject fillObj : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            if (fillObj.getDynamicObjectCollection("fillunits").stream().anyMatch(unit -> unit.getLong("fbasedataid_id") == exeunitId)) {
                fillObj.set("year", collectTask.get("year"));
                fillObjs.putIfAbsent(fillObj.getString("rpttpl.number"), fillObj);
            }
        }
        return new ArrayList<>(fillObjs.values());
    }

    /**
     * 填报单位的报表模板（编码，名称），按填报对象行序
     */
    public List<Pair<String, String>> getCollectRpttplNumberAndNames(Long solutionId, long exeunitId) {
        return getFillObjs(solutionId, exeunitId).stream()
                .map(fillObj -> Pair.of(fillObj.getString("rpttpl.number"), fillObj.getString("rpttpl.name"))).collect(Collectors.toList());
    }
}
