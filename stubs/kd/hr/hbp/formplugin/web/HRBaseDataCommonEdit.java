/* Stand-in for the HR framework's base plugin of a basedata form with its common helpers. */
package kd.hr.hbp.formplugin.web;

public class HRBaseDataCommonEdit extends HRDataBaseEdit {

    public Object getModelVal(String key) {
        return getModel().getValue(key);
    }
}
