/* Stand-in for the platform's list view class: the bill form whose rows it lists. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;

public abstract class ListView extends FormView {

    protected ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
