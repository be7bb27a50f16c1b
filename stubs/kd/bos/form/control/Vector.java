/* Stand-in for the platform's vector (icon) control, made by a plugin on demand. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Vector extends Control {

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
