/*
 * Supplies a period length of six months to the shared date option builder.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

/**
 * @description 半年度分发日期处理
 */
public class HalfYearDateHandler extends AbstractDateHandler {

    @Override
    protected int getPeriodMonths() {
        return 6;
    }
}
