/*
 * Mutable node for the task tracking tree. Callers set the link, parent collect id, level and
 * parent fill task id through setters, and add fill tasks directly into the list from
 * getFillTasks.
 */
package kd.sihc.soehrr.common.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 任务跟踪树中的一个采集任务：其下发链（idlinks 自当前采集任务起）、上级采集任务、层级、挂靠的上级填报任务及其填报任务
 */
public class FillTaskTreeDto {

    /**
     * Has a setter but no getter in this class.
     */
    private String collectLink;
    private String parentCollectId;
    private int level;
    private String parentTaskId;
    /**
     * Created empty and never replaced, so the getter always returns the same live list and
     * additions made through it are kept.
     */
    private final List<DynamicObject> fillTasks = new ArrayList<>();

    public void setCollectLink(String collectLink) {
        this.collectLink = collectLink;
    }

    public String getParentCollectId() {
        return parentCollectId;
    }

    public void setParentCollectId(String parentCollectId) {
        this.parentCollectId = parentCollectId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public List<DynamicObject> getFillTasks() {
        return fillTasks;
    }
}
