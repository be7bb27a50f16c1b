/* Stand-in for the HR import's event after the rows became entities: the entities to save, which a plugin may replace. */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterLoadEntityEventArgs {

    private final String extParams;
    private List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(String extParams, List<DynamicObject[]> listDys) {
        this.extParams = extParams;
        this.listDys = listDys;
    }

    public String getExtParams() {
        return extParams;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }

    public void setListDys(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }
}
