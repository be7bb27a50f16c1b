/* Stand-in for the HR export's event before the header row: the columns (field key, caption, position). */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeCreateHeaderColumnEventArgs {

    private final List<KeyValue> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }
}
