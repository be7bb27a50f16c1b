/* Stand-in for the HR import's event after the rows were saved: the ext params. */
package kd.hr.impt.common.plugin;

public class AfterImportCompleteArgs {

    private final String extParams;

    public AfterImportCompleteArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }
}
