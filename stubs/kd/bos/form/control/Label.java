/* Stand-in for the platform's label control: the text its client shows. */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        client("setText " + text);
    }
}
