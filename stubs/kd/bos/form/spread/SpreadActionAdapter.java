/* Stand-in for the platform's base spreadsheet action: holds the form plugin; its handlers do nothing. */
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {

    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public void addRows(SpreadEvent event) {
    }

    public void askExecute(SpreadEvent event) {
    }

    public void selectedSpread(SpreadEvent event) {
    }

    public void updateFormula(SpreadEvent event) {
    }

    public void deleteColumns(SpreadEvent event) {
    }
}
