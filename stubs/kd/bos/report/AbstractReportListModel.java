/* Stand-in for the platform's model of a report list: the parameter of its last query. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;

public class AbstractReportListModel {

    private ReportQueryParam reportQueryParam;

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
