/*
 * Stand-in for the platform's entry grid: the rows it shows, those the user selected in it, its row-click and
 * hyperlink listeners, and the cells its client asks for: the items of its operation columns
 * (the entry's metadata "operationcolumn": column key -> items), packaged per row.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
    }

    /** Selects one row and makes it the entry's current row. */
    public void selectRows(int row) {
        selectRows(new int[]{row});
        view.getModel().setEntryCurrentRowIndex(key, row);
        client("selectRows " + row);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** The rows the grid shows: all rows of its entry. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The client gets the rows: the package listeners see each row's operation column items; the visible ones are recorded. */
    public void packageRows() {
        JSONObject entry = view.getModel().getDataEntity().getDataEntityType().getMeta().getJSONObject("entries").getJSONObject(key);
        JSONObject columns = entry.getJSONObject("operationcolumn");
        if (packageDataListeners.isEmpty() || columns == null) {
            return;
        }
        for (String column : columns.keySet()) {
            for (DynamicObject row : view.getModel().getEntryEntity(key)) {
                List<OperationColItem> items = columns.getJSONArray(column).toJavaList(String.class).stream()
                        .map(OperationColItem::new).collect(Collectors.toList());
                PackageDataEvent e = new PackageDataEvent(view.getControl(column), row, column, items);
                packageDataListeners.forEach(l -> l.packageData(e));
                client("row " + row.getPkValue() + " " + items.stream().filter(OperationColItem::isVisible)
                        .map(OperationColItem::getOperationKey).collect(Collectors.toList()));
            }
        }
    }
}
