/* Stand-in for the platform's report list control: its model, shared by the report view. */
package kd.bos.report;

import kd.bos.form.control.Control;
import kd.bos.stub.ReportView;

public class ReportList extends Control {

    public AbstractReportListModel getReportModel() {
        return ((ReportView) view).getReportModel();
    }
}
