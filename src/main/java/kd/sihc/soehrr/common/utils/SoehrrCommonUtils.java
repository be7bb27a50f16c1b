/*
 * Converts a Date to a local date in the system default zone and derives the first or last day of
 * its month. The first day comes back as a Date at local midnight, the last as a LocalDate.
 */
package kd.sihc.soehrr.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * @description 通用日期工具
 */
public class SoehrrCommonUtils {

    /**
     * 所在月的第一天（零点）
     */
    public static Date getFirstDayOfMonth(Date date) {
        return Date.from(toLocalDate(date).withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 所在月的最后一天
     */
    public static LocalDate getLastDayOfMonth(Date date) {
        LocalDate day = toLocalDate(date);
        // lengthOfMonth accounts for leap years, so February gives day 28 or 29.
        return day.withDayOfMonth(day.lengthOfMonth());
    }

    private static LocalDate toLocalDate(Date date) {
        // Copying into a plain Date first avoids java.sql.Date, whose toInstant throws.
        return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
