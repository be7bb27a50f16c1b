/* Stand-in for the sibling roster app's report plan types. */
package kd.sihc.soebs.common.enums;

public enum ReportTypeEnum {
    REPORTRAPIDACCESS("rapidaccess");

    private final String type;

    ReportTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
