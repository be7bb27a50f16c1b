/* Stand-in for the platform's helper that builds the show parameter of a list of a bill form. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** The show parameter of a bill form's list (an F7 when isLookUp). */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7ListType, boolean isShowUsed) {
        ListShowParameter parameter = createShowListForm(formId, false);
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setShowUsed(isShowUsed);
        return parameter;
    }
}
