package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

/**
 * @description 其他周期（N）分发日期处理：期间长短不定，按一年的月数
 */
public class NDateHandler extends AbstractDateHandler {

    @Override
    protected int getPeriodMonths() {
        return 12;
    }
}
