/* Stand-in for the platform's field edit control: whether its client asks for a value. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        client("setMustInput " + mustInput);
    }
}
