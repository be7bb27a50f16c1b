/* Stand-in for the platform's button control. An upload button's uploads are not posted by the runs. */
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {

    public void addUploadListener(UploadListener listener) {
    }
}
