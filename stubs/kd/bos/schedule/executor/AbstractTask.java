/* Stand-in for the platform's job task: run with the job's params; it reports progress and custom data, and may be stopped. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.stub.FormView;

public abstract class AbstractTask {

    private volatile boolean stopped;
    private Map<String, Object> data;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }

    public void feedbackProgress(int percent, String description, Map<String, Object> data) {
        this.data = data;
        FormView.LOG.add("[job] " + percent + "% " + description);
    }

    /** The custom data last fed back. */
    public Map<String, Object> getData() {
        return data;
    }
}
