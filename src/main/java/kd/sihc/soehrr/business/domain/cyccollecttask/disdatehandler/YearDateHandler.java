/*
 * Supplies a period length of twelve months to the shared date option builder.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

/**
 * @description 年度分发日期处理
 */
public class YearDateHandler extends AbstractDateHandler {

    @Override
    protected int getPeriodMonths() {
        return 12;
    }
}
