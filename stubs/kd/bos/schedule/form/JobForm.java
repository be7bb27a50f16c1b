/*
 * Stand-in for the platform's job dispatch with a progress form: there is no scheduler, so the
 * job's task runs at once in this process while its progress form is shown; the form then closes
 * returning {"taskinfo": the task's state as JSON: its status, its data the custom data the task
 * fed back}. A task still running can be stopped by its task id.
 */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.FormView;

public final class JobForm {

    private static final Map<String, AbstractTask> RUNNING = new ConcurrentHashMap<>();

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView formView) {
        FormView view = (FormView) formView;
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_jobprogress");
        progress.setCaption(jobFormInfo.getJobInfo().getName());
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(progress);
        FormView form = view.shown.get(view.shown.size() - 1);
        FormView.LOG.add("[job] " + jobFormInfo);
        String taskId = jobFormInfo.getJobInfo().getTaskId();
        JSONObject taskInfo = new JSONObject();
        AbstractTask task = JobClient.newTask(jobFormInfo.getJobInfo());
        if (taskId != null) {
            RUNNING.put(taskId, task);
        }
        try {
            task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
            taskInfo.put("status", task.isStop() ? "stopped" : "done");
            taskInfo.put("data", JSON.toJSONString(task.getData()));
        } finally {
            if (taskId != null) {
                RUNNING.remove(taskId);
            }
        }
        view.closeChild(form, Map.of("taskinfo", taskInfo.toJSONString()));
    }

    /** Stops the task if it is still running. */
    public static void stop(String taskId) {
        AbstractTask task = RUNNING.get(taskId);
        FormView.LOG.add("[job] stop its task" + (task == null ? ": not running" : ""));
        if (task != null) {
            task.stop();
        }
    }
}
