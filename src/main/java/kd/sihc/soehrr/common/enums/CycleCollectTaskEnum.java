/*
 * Maps each collection cycle to its period type number, date entry name, tab key and field prefix.
 * Two reverse lookups scan the constants in declaration order and return null when nothing
 * matches.
 */
package kd.sihc.soehrr.common.enums;

/**
 * @description 周期采集方案的周期类型：期间类型编码、分发日期分录、页签与分录字段前缀
 */
public enum CycleCollectTaskEnum {
    MONTH("month", "monthentry", "monthtab", "m"),
    QUARTER("quarter", "quarterentity", "quartertab", "q"),
    HALFYEAR("halfyear", "halfyearentity", "halfyeartab", "h"),
    YEAR("year", "yearentity", "yeartab", "y"),
    /**
     * N uses a plain lowercase n in its period type number and field prefix.
     */
    N("n", "nentity", "ntab", "n");

    private final String periodTypeNumber;
    private final String entryName;
    private final String tab;
    private final String fieldPrefix;

    CycleCollectTaskEnum(String periodTypeNumber, String entryName, String tab, String fieldPrefix) {
        this.periodTypeNumber = periodTypeNumber;
        this.entryName = entryName;
        this.tab = tab;
        this.fieldPrefix = fieldPrefix;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getTab() {
        return tab;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public static CycleCollectTaskEnum getByTab(String tab) {
        for (CycleCollectTaskEnum value : values()) {
            // equals is called on the constant's own value, so a null tab returns null instead of
            // throwing. Example: quartertab gives QUARTER.
            if (value.tab.equals(tab)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 期间类型编码对应的周期类型，无则为 null
     */
    public static CycleCollectTaskEnum getByPeriodTypeNumber(String number) {
        for (CycleCollectTaskEnum value : values()) {
            // Example: halfyear gives HALFYEAR, while an unknown number or null gives null.
            if (value.periodTypeNumber.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
