/*
 * Collects a batch fill-window setting and returns it to the parent form. beforeBindData takes the
 * period type from the opener and uses it to choose a date handler. The handler supplies the month
 * and day dropdown items, and the month items are built one way in quick-fill mode and another way
 * otherwise. On do_save, the chosen months and days are turned into concrete fill start and end
 * dates with calFillDate. These dates are based on realStartDataTime or realEndDataTime and are
 * used only to reject an end date earlier than the start. The six raw integers, not the dates, go
 * back to the parent, and the form closes.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.AbstractDateHandler;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

/**
 * 批量设置界面插件
 */
public class BatchSettingFromPlugin extends AbstractFormPlugin {
    /**
     * The service is resolved once per plugin instance and is used only to pick the date handler
     * for the period type.
     */
    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);
    private final static Log LOG = LogFactory.getLog(BatchSettingFromPlugin.class);

    /**
     * beforeBindData
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener must pass periodtype as a Long; it is written to the model only when it is
        // not empty.
        Long periodTypeId = (Long) this.getView().getFormShowParameter().getCustomParam("periodtype");
        if (!HRObjectUtils.isEmpty(periodTypeId)) {
            this.getModel().setValue("periodtype", periodTypeId);
        }
        // 下拉框数据处理
        this.initDropDownData(periodTypeId);
    }

    /**
     * 下拉框数据设置
     */
    private void initDropDownData(long periodTypeId) {
        // isfastautofill is cast to a primitive boolean, so the opener must always supply it.
        boolean isFastAutoFill = (boolean) this.getView().getFormShowParameter().getCustomParam("isfastautofill");
        // 根据采集周期类型
        AbstractDateHandler dateHandler = cycCollService.getHandlerByPeriodTypeId(periodTypeId);
        // 开始月
        ComboEdit startMonthCombo = this.getView().getControl("startmonth");
        // 结束月
        ComboEdit endMonthCombo = this.getView().getControl("endmonth");
        // In quick-fill mode the startdate and enddate fields are disabled, and month values are
        // numbered from 1 in list order.
        if (isFastAutoFill) {
            // 快速值下拉框数据
            List<String> months = dateHandler.monthDropDownAfters();
            // 因为是快速填写设置，所以生成的日期是采集时间所在的那个月。值设为是否在前
            this.getView().setEnable(false, "startdate", "enddate");
            // 月份
            int monthCount = 1;
            // Value and id are the same string. Example: three captions from the handler become
            // values "1", "2" and "3".
            List<ComboItem> monthComboItems = Lists.newArrayListWithExpectedSize(months.size());
            for (String month : months) {
                ComboItem item = new ComboItem();
                String monthVal = String.valueOf(monthCount);
                item.setValue(monthVal);
                item.setCaption(new LocaleString(month));
                item.setId(monthVal);
                monthComboItems.add(item);
                monthCount += 1;
            }
            startMonthCombo.setComboItems(monthComboItems);
            endMonthCombo.setComboItems(monthComboItems);
        } else {
            // In normal mode the month values follow a different sequence, and each caption gets
            // the value at its position.
            List<String> months = dateHandler.monthDropDownBeforeAfters();
            this.getView().setEnable(true, "startdate","enddate");
            // 月份
            int monthCount = 0;
            List<ComboItem> monthComboItems = Lists.newArrayListWithExpectedSize(months.size());
            for (String month : months) {
                ComboItem item = new ComboItem();
                String monthVal = String.valueOf(monthCount);
                item.setValue(monthVal);
                item.setCaption(new LocaleString(month));
                item.setId(monthVal);
                monthComboItems.add(item);
                // The value counts up from 0 to 6, then jumps to -1 and keeps falling. Ten
                // captions get 0, 1, 2, 3, 4, 5, 6, -1, -2, -3.
                if (6 == monthCount) {
                    monthCount = 0;
                    // Resetting to 0 and then subtracting 1 gives -1 for the item after 6.
                    monthCount = monthCount - 1;
                } else if (monthCount < 0) {
                    monthCount = monthCount - 1;
                } else {
                    monthCount = monthCount + 1;
                }
            }
            startMonthCombo.setComboItems(monthComboItems);
            endMonthCombo.setComboItems(monthComboItems);
        }

        // 日下拉框数据
        List<Integer> days = dateHandler.dayDropDowns();
        // Each day item uses the day number as its value, id and caption.
        List<ComboItem> dayComboItems = Lists.newArrayListWithExpectedSize(days.size());
        for (Integer day : days) {
            ComboItem item = new ComboItem();
            String dayVal = String.valueOf(day);
            item.setValue(dayVal);
            item.setCaption(new LocaleString(dayVal));
            item.setId(dayVal);
            dayComboItems.add(item);
        }
        // 默认选中默认月份
        this.getModel().setValue("startmonth", "1");
        // Both month combos default to "1": the first item in quick-fill mode and the second item
        // in normal mode.
        this.getModel().setValue("endmonth", "1");

        // 默认选中默认日期
        ComboEdit startDayCombo = this.getView().getControl("startday");
        startDayCombo.setComboItems(dayComboItems);
        this.getModel().setValue("startday", "1");
        // 默认选中默认日期
        ComboEdit endDayCombo = this.getView().getControl("endday");
        endDayCombo.setComboItems(dayComboItems);
        // The end day defaults to "31"; calFillDate clamps it to the last day of shorter months.
        this.getModel().setValue("endday", "31");
    }

    /**
     * beforeDoOperation
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Other operations pass through untouched.
        if ("do_save".equals(operateKey)) {
            Map<String, Integer> returnData = Maps.newHashMapWithExpectedSize(4);
            // All six combos must hold numeric strings at this point, or parseInt throws before
            // any check runs.
            int startMonth = Integer.parseInt((String)this.getModel().getValue("startmonth"));
            int startDay = Integer.parseInt((String)this.getModel().getValue("startday"));

            int endMonth = Integer.parseInt((String)this.getModel().getValue("endmonth"));
            int endDay = Integer.parseInt((String)this.getModel().getValue("endday"));

            // A startdate or enddate value of 0 bases that bound on realEndDataTime; any other
            // value bases it on realStartDataTime.
            int startDate = Integer.parseInt((String)this.getModel().getValue("startdate"));
            int endDate = Integer.parseInt((String)this.getModel().getValue("enddate"));


            try {
                // Both custom params are date strings from the opener, parsed with the HR date
                // utilities.
                Date realEndDataTime = HRDateTimeUtils.parseDate((String) this.getView().getFormShowParameter().getCustomParam("realEndDataTime"));
                Date realStartDataTime = HRDateTimeUtils.parseDate((String) this.getView().getFormShowParameter().getCustomParam("realStartDataTime"));
                Date fillStartDate,fillEndDate;

                if (0 == startDate){
                    fillStartDate = this.calFillDate(realEndDataTime, startMonth, startDay);
                }else{
                    fillStartDate = this.calFillDate(realStartDataTime, startMonth, startDay);
                }

                if (0 == endDate){
                    fillEndDate = this.calFillDate(realEndDataTime, endMonth, endDay);
                }else{
                    fillEndDate = this.calFillDate(realStartDataTime, endMonth, endDay);
                }

                // Only an end strictly earlier than the start is rejected, and the form stays
                // open. Equal dates pass.
                if(fillEndDate.before(fillStartDate)){
                    this.getView().showTipNotification(ResManager.loadKDString("填报截止日期需晚于等于填报开始日期。", "BatchSettingFromPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
            } catch (ParseException ex) {
               // If parsing fails, the error is only logged, the order check is skipped, and the
               // values are still returned below.
               LOG.error("BatchSettingFromPlugin Parse Date Fail",ex);
            }

            returnData.put("startmonth",startMonth);
            returnData.put("startday",startDay);
            returnData.put("endmonth",endMonth);
            returnData.put("endday",endDay);
            returnData.put("startdate",startDate);
            returnData.put("enddate",endDate);
            // The map keys match the field keys, and the values are the raw integers, not the
            // computed dates.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Moves the base date by addMonth months, snaps to the first of that month, clamps addDay to
     * the month's length, then adds addDay - 1 days. Example: addMonth 1 landing in a 28-day month
     * with addDay 31 clamps to 28, and day one plus 27 days gives that month's last day.
     */
    public Date calFillDate(Date baseDate, int addMonth,int addDay){
        // 配置的是月后的简单月份处理
        Date fillDate = HRDateTimeUtils.addMonth(baseDate,addMonth);
        // Snapping to day one makes the later addDay - 1 count from the start of the month.
        fillDate = SoehrrCommonUtils.getFirstDayOfMonth(fillDate);
        LocalDate lastDayOfMonth = SoehrrCommonUtils.getLastDayOfMonth(fillDate);
        int dayOfMonth = lastDayOfMonth.getDayOfMonth();
        // Clamping keeps a day such as 31 inside the target month instead of spilling into the
        // next one.
        if (addDay > dayOfMonth){
            addDay = dayOfMonth;
        }
        fillDate = HRDateTimeUtils.addDay(fillDate,addDay - 1);
        return fillDate;
    }
}
