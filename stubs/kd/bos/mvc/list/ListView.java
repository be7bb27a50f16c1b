/* Stand-in for the platform's list view class: a form view listing the rows of its bill form. */
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;

public abstract class ListView extends FormView implements IListView {

    protected ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
