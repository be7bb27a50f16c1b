/* Stand-in for the platform's code editor control: the text sent to its client. */
package kd.bos.form.control;

public class CodeEdit extends Control {

    public void setText(String text) {
        client("setText " + text);
    }
}
