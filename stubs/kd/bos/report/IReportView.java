/* Stand-in for the platform's report form view. */
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    void addCustomControls(String... keys);
}
