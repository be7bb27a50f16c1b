/*
 * Lists the three entry points a reverse check can start from, each with a lowercase string name.
 */
package kd.sihc.soehrr.common.enums;

/**
 * @description 反查入口：数据填报任务、汇总报表、任务跟踪
 */
public enum RCheckSourceEnum {
    FILL("fill"),
    SUM("sum"),
    TRACE("trace");

    private final String name;

    RCheckSourceEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
