/* Stand-in for the platform's item of a list's operation column: its operation and visibility. */
package kd.bos.form.operatecol;

public class OperationColItem {

    private final String operationKey;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** A locked item shows but cannot be clicked; the stand-in's runs click no operation column item, so it keeps nothing. */
    public void setLocked(boolean locked) {
    }
}
