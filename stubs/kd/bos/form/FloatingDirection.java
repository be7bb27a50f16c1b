/* Stand-in for the platform's drawer directions. */
package kd.bos.form;

public enum FloatingDirection {
    RightCenter
}
