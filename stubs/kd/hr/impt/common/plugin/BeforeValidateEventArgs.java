/* Stand-in for the HR import's validate event: the ext params and the rows read from the file. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeValidateEventArgs {

    private final String extParams;
    private final List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(String extParams, List<ImportBillData> billDatas) {
        this.extParams = extParams;
        this.billDatas = billDatas;
    }

    public String getExtParams() {
        return extParams;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
