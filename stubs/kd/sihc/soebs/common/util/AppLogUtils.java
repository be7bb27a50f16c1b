/* Stand-in for the sibling roster app's operation log: each record is printed with the run's log. */
package kd.sihc.soebs.common.util;

import kd.bos.stub.FormView;

public class AppLogUtils {

    public static void recordNew(String formId, String operateKey, String operateName, String result) {
        FormView.LOG.add("[app log] " + formId + " " + operateKey + " " + operateName + ": " + result);
    }
}
