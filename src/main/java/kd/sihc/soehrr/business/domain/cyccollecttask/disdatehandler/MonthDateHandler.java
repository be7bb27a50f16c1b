/*
 * Supplies a period length of one month to the shared date option builder.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

/**
 * @description 月度分发日期处理
 */
public class MonthDateHandler extends AbstractDateHandler {

    @Override
    protected int getPeriodMonths() {
        return 1;
    }
}
