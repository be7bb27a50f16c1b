/*
 * Stand-in for the platform's job dispatch with a progress form: the job's task runs at once in this
 * process (there is no scheduler) while its progress form is shown; the form then closes, telling
 * the close callback. A task still running can be stopped by its task id.
 */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.executor.AbstractTask;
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
        boolean stopped;
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            RUNNING.put(taskId, task);
            task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
            stopped = task.isStop();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            RUNNING.remove(taskId);
        }
        view.closeChild(form, Map.of("taskinfo", "{\"status\":\"" + (stopped ? "stopped" : "done") + "\"}"));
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
