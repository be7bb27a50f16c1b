/* Stand-in for the HR import's after-validate event: the ext params and the rows that passed. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterValidateEventArgs extends BeforeValidateEventArgs {

    public AfterValidateEventArgs(String extParams, List<ImportBillData> billDatas) {
        super(extParams, billDatas);
    }
}
