/*
 * Stand-in for the platform's bill list control: the bill form it lists, its frozen columns and the
 * column settings its client shows (one map a column: listFieldKey, caption, visible, fixed), made
 * from the list's columns.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.stub.ListView;

public class BillList extends Control {

    private final List<String> freezeList = new ArrayList<>();
    private List<Map<String, Object>> columns;

    public String getBillFormId() {
        return ((ListView) view).getBillFormId();
    }

    public Object getFocusRowPkId() {
        return ((ListView) view).getFocusRowPkId();
    }

    public List<String> getFreezeList() {
        return freezeList;
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            for (IListColumn column : ((ListView) view).getColumns()) {
                Map<String, Object> map = new HashMap<>();
                map.put("listFieldKey", column.getListFieldKey());
                map.put("caption", column.getCaption() == null ? column.getKey() : column.getCaption().toString());
                map.put("visible", 1);
                map.put("fixed", true);
                columns.add(map);
            }
        }
        return columns;
    }

    public void setListFieldsControlColumns(List<Map<String, Object>> columns) {
        this.columns = columns;
        client("columns " + columns.stream().map(c -> c.get("listFieldKey") + " \"" + c.get("caption") + "\"")
                .collect(Collectors.toList()));
    }
}
