/* Stand-in for the platform's rich text editor: the text its client shows, kept on the server side. */
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        client("setText " + text);
    }
}
