/* Stand-in for the platform's date report column. */
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {
}
