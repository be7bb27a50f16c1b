/*
 * Derives the period length of a custom period type from its earliest stored period, computed once
 * when the handler is constructed.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler;

import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 其他周期（N）分发日期处理：一期的月数为该期间类型首个期间（soehrr_period）起止所跨的月数
 */
public class NDateHandler extends AbstractDateHandler {

    private final int periodMonths;

    public NDateHandler(long periodTypeId) {
        // Sorted by start date so index 0 is the earliest period; the type must have at least one
        // period, or the indexing throws.
        DynamicObject period = BusinessDataServiceHelper.load("soehrr_period", "id,startdate,enddate",
                new QFilter("periodtype", "=", periodTypeId).toArray(), "startdate")[0];
        Calendar start = Calendar.getInstance();
        start.setTime(period.getDate("startdate"));
        Calendar end = Calendar.getInstance();
        end.setTime(period.getDate("enddate"));
        // Counts the calendar months touched and ignores days. Months are zero-based, so November
        // (10) to the following January (0) gives 1*12 + 0 - 10 + 1 = 3.
        periodMonths = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1;
    }

    @Override
    protected int getPeriodMonths() {
        return periodMonths;
    }
}
