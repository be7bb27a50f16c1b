/* Stand-in for the platform's operation column of an entry grid: its items are packaged per row. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
