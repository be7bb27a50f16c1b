/* Stand-in for the sibling roster app's helper that builds the platform's operation result dialog. */
package kd.sihc.soebs.common.util;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class GenerateFormShowParamUtils {

    public static FormShowParameter generateBosOperationResultFormShowParam(String title, List<String> messages, boolean success) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCaption(title);
        parameter.setCustomParam("messages", messages);
        parameter.setCustomParam("success", success);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
