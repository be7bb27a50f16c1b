/*
 * Supplies a period length of three months to the shared date option builder.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

/**
 * @description 季度分发日期处理
 */
public class QuarterDateHandler extends AbstractDateHandler {

    @Override
    protected int getPeriodMonths() {
        return 3;
    }
}
