/* Stand-in for the platform's bill list control: the bill form it lists. */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    private final String billFormId;

    public BillList(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
