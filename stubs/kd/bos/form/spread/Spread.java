/*
 * Stand-in for the platform's spreadsheet control: the action that handles its events, and the
 * data its client posts. The platform calls the action's method named after the event by reflection.
 */
package kd.bos.form.spread;

import java.lang.reflect.InvocationTargetException;

import kd.bos.form.control.Control;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class Spread extends Control {

    private ISpreadAction action;
    private SpreadPostDataInfo postDataInfo;

    public void setSpreadAction(ISpreadAction action) {
        this.action = action;
    }

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    /** What the client posts: the event name and its data, handed to the action. */
    public void post(String event, SpreadPostDataInfo data) {
        postDataInfo = data;
        try {
            action.getClass().getMethod(event, SpreadEvent.class).invoke(action, new SpreadEvent(this, data));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no spread action " + event, e);
        } finally {
            postDataInfo = null;
        }
    }
}
