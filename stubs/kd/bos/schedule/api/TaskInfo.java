/* Stand-in for the platform's state of a job's task: the custom data it fed back (JSON). */
package kd.bos.schedule.api;

public class TaskInfo {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
