/*
 * Stand-in for the platform's job dispatch with a progress form: there is no scheduler, so the
 * job's task runs at once in this process while its progress form is shown; the form then closes
 * returning {"taskinfo": the task's state as JSON, its data the custom data the task fed back}.
 */
package kd.bos.schedule.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.FormView;

public final class JobForm {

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
        TaskInfo taskInfo = new TaskInfo();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
            taskInfo.setData(JSON.toJSONString(task.getData()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.closeChild(form, Map.of("taskinfo", JSON.toJSONString(taskInfo)));
    }
}
