/*
 * Builds the month and day options used when fill dates are set in bulk. Each subclass supplies
 * only the number of months in one period, and both month lists take their length from it; the day
 * list is fixed.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description 分发日期处理：批量设置填报日期时，按周期类型给出月份与日期的下拉项
 */
public abstract class AbstractDateHandler {

    /**
     * 当月之后可选的月数（下拉值 1~6）
     */
    private static final int AFTER_MONTHS = 6;

    /**
     * 一期的月数
     */
    protected abstract int getPeriodMonths();

    /**
     * 快速填报：后1个月至后一期的月数，下拉值依次为 1~n
     */
    public List<String> monthDropDownAfters() {
        List<String> months = new ArrayList<>();
        // One label per month of the period, so a quarter (3) yields the labels for 1 to 3 months
        // after.
        for (int month = 1; month <= getPeriodMonths(); month++) {
            months.add(after(month));
        }
        return months;
    }

    /**
     * 当月、后1~6个月（下拉值 0~6），再前1个月至前一期的月数减一（下拉值 -1、-2…）
     */
    public List<String> monthDropDownBeforeAfters() {
        List<String> months = new ArrayList<>();
        months.add(ResManager.loadKDString("当月", "AbstractDateHandler_0", "sihc-soehrr-business"));
        for (int month = 1; month <= AFTER_MONTHS; month++) {
            months.add(after(month));
        }
        // Strict less-than, so the before labels stop one short of a full period: a year gives 1 +
        // 6 + 11 = 18 options, and a month gives 1 + 6 + 0 = 7.
        for (int month = 1; month < getPeriodMonths(); month++) {
            months.add(ResManager.loadKDString("前%s个月", "AbstractDateHandler_1", "sihc-soehrr-business", month));
        }
        return months;
    }

    /**
     * 日：1~31（超出月末的按月末）
     */
    public List<Integer> dayDropDowns() {
        List<Integer> days = new ArrayList<>();
        for (int day = 1; day <= 31; day++) {
            days.add(day);
        }
        return days;
    }

    private static String after(int month) {
        return ResManager.loadKDString("后%s个月", "AbstractDateHandler_2", "sihc-soehrr-business", month);
    }
}
