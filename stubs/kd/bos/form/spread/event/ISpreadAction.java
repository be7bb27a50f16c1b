/* Stand-in for the platform's spreadsheet action: what handles the events a spreadsheet control posts. */
package kd.bos.form.spread.event;

public interface ISpreadAction {
}
