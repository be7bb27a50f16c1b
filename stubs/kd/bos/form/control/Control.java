/* Stand-in for the platform's control of a form: its key, its view and its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    /** Called by the stand-in view when it makes the control. */
    public void setKeyAndView(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    /** Records a command sent to this control's client. */
    protected void client(String command) {
        kd.bos.stub.FormView.client(view, key, command);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
