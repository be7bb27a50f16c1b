/* Stand-in for the HR import's event before its validators are set up. */
package kd.hr.impt.common.plugin;

public class BeforeInitValidatorEventArgs {
}
