/* Stand-in for the platform's helper that builds the show parameter of a list of a bill form. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter parameter = list("bos_list", billFormId);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** The show parameter of a bill form's list (an F7 when isLookUp). */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7ListType, boolean isShowUsed) {
        ListShowParameter parameter = list(isLookUp ? "bos_listf7" : "bos_list", formId);
        parameter.setShowUsed(isShowUsed);
        return parameter;
    }

    private static ListShowParameter list(String formId, String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(billFormId);
        return parameter;
    }
}
