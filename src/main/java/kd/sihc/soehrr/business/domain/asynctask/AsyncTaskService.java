/*
 * Runs one background job with a progress view for each combination of business object id, entity
 * and job type, and remembers its task id so it can be stopped later. A single shared instance
 * holds a concurrent map from that key to the latest task id. generateTaskWithView records the id
 * and dispatches the job, and terminateTask removes the id and stops that job.
 */
package kd.sihc.soehrr.business.domain.asynctask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * @description 业务对象的后台任务：每个业务对象、类型一个，带进度界面运行，可终止
 */
public class AsyncTaskService {

    private static final AsyncTaskService INSTANCE = new AsyncTaskService();

    /**
     * 业务对象（id、实体、类型）最近一次后台任务的任务id
     */
    private final Map<String, String> taskIds = new ConcurrentHashMap<>();

    private AsyncTaskService() {
    }

    public static AsyncTaskService ins() {
        return INSTANCE;
    }

    /**
     * 终止业务对象该类型的后台任务
     */
    public void terminateTask(Long bizId, String entity, String type) {
        // The mapping is removed before stopping, so a second call with the same key does nothing.
        // Only the most recently recorded task for the key is stopped.
        String taskId = taskIds.remove(key(bizId, entity, type));
        if (taskId != null) {
            JobForm.stop(taskId);
        }
    }

    /**
     * 以进度界面运行后台任务，任务参数带上业务对象id（bizId）
     */
    public void generateTaskWithView(IFormView view, JobFormInfo jobFormInfo, Long bizId, String entity, String type) {
        // bizId is put into the job parameters before dispatch, so the job itself can tell which
        // business object it serves.
        jobFormInfo.getJobInfo().getParams().put("bizId", bizId);
        // A later job with the same key overwrites this entry, and the earlier task can then no
        // longer be stopped through terminateTask.
        taskIds.put(key(bizId, entity, type), jobFormInfo.getJobInfo().getTaskId());
        JobForm.dispatch(jobFormInfo, view);
    }

    private static String key(Long bizId, String entity, String type) {
        // For example, entity "E", type "T" and bizId 42 give "E#T#42". A null bizId becomes the
        // text "null" in the key.
        return entity + "#" + type + "#" + bizId;
    }
}
