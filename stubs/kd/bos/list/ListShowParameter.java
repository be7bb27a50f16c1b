/* Stand-in for the platform's show parameter of a list (an F7 picker among them). */
package kd.bos.list;

import kd.bos.base.BaseShowParameter;

public class ListShowParameter extends BaseShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;
    private boolean multiSelect;
    private boolean showUsed;
    private boolean showApproved = true;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** The rows the list shows selected when it opens. */
    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return "list of " + billFormId + (multiSelect ? " (multi)" : " (single)") + " filters=" + listFilterParameter.getQFilters()
                + (selectedRows == null ? "" : " selected=" + java.util.Arrays.toString(selectedRows)) + " " + super.toString();
    }
}
