/* Stand-in for the HR import's stages at which a validate handler runs. */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE
}
