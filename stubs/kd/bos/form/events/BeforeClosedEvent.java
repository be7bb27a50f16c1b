/* Stand-in for the platform's event before a form closes; a plugin may cancel the close. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Leaves fields without a control out of the unsaved-changes check; the stand-in checks only fields a user changed. */
    public void setSkipNoField(boolean skipNoField) {
        // nothing more to leave out
    }
}
