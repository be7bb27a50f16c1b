/* Stand-in for the platform's job dispatch without a progress form: there is no scheduler, so the job's task runs at once in this process. */
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.stub.FormView;

public final class JobClient {

    private JobClient() {
    }

    public static void dispatch(JobInfo jobInfo) {
        FormView.LOG.add("[job] " + jobInfo);
        newTask(jobInfo).execute(RequestContext.get(), jobInfo.getParams());
    }

    /** A new instance of the job's task class. */
    public static AbstractTask newTask(JobInfo jobInfo) {
        try {
            return (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
