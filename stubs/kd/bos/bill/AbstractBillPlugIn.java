/* Stand-in for the platform's base plugin of a form over a record; adds the copy event. */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterCopyData(EventObject e) {
    }
}
