/* Stand-in for the sibling roster app's message template constants (none is read here). */
package kd.sihc.soebs.common.constants;

public interface MsgTemplateConstants {
}
