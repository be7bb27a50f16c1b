/* Stand-in for the HR export's context event: the ext params and the file name a plugin sets. */
package kd.hr.expt.common.plugin;

public class AfterInitContextArgs {

    private final String extParams;
    private String fileName;

    public AfterInitContextArgs(String extParams, String fileName) {
        this.extParams = extParams;
        this.fileName = fileName;
    }

    public String getExtParams() {
        return extParams;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
