/* Stand-in for the platform's show parameter of a form over a record: its pk and statuses. */
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** Prints the status the form is opened with: a bill status given instead of a form status shows as such (AUDIT, not ADDNEW). */
    @Override
    public String toString() {
        return super.toString() + " " + (status == OperationStatus.ADDNEW && billStatus != null ? billStatus : status) + (pkId == null ? "" : " pk=" + pkId);
    }
}
