/* Stand-in for the platform's helper that makes show parameters. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The show parameter of a bill form's list (an F7 when isLookUp). */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7ListType, boolean isShowUsed) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setBillFormId(formId);
        parameter.setShowUsed(isShowUsed);
        return parameter;
    }
}
