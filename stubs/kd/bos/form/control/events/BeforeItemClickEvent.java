/* Stand-in for the platform's before-click event of a toolbar item; a listener may cancel the click. */
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {

    private static final long serialVersionUID = 1L;

    private final String operationKey;

    public BeforeItemClickEvent(Object source, String operationKey) {
        super(source);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
