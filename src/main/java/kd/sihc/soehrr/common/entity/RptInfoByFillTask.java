/*
 * Immutable, serializable record of where a report sits inside a fill task. Only the fill area can
 * be read back; the fill task id and total area are stored and serialized with it.
 */
package kd.sihc.soehrr.common.entity;

import java.io.Serializable;

/**
 * @description 填报任务中报表的位置信息：填报任务、填报区及汇总区（起始行:起始列:行数:列数）
 */
public class RptInfoByFillTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long fillTaskId;
    private final String fillArea;
    private final String totalArea;

    public RptInfoByFillTask(long fillTaskId, String fillArea, String totalArea) {
        this.fillTaskId = fillTaskId;
        this.fillArea = fillArea;
        this.totalArea = totalArea;
    }

    public String getFillArea() {
        return fillArea;
    }
}
