/* Stand-in for the platform's bill statuses a form is opened in. */
package kd.bos.bill;

public enum BillOperationStatus {
    SUBMIT, AUDIT
}
