/*
 * Stand-in for the platform's list view: lists the store's rows of its bill form under the list's
 * filters and its plugins' ones, and has its plugins package each row; a run selects rows or clicks
 * a hyperlink, and list operations act on the selected rows' objects.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends kd.bos.mvc.list.ListView implements IListView {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    protected ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    /** Opens the list of a bill form with its plugins. */
    public static ListView open(ListShowParameter parameter, List<String> pluginClasses, FormView parent) {
        return open(new ListView(parameter, parent), pluginClasses, false);
    }

    private ListShowParameter list() {
        return (ListShowParameter) getFormShowParameter();
    }

    /**
     * Lists the rows of the bill form under the list's filters and those its plugins set, then
     * packages them: the columns and operation column items the metadata's "list" names.
     */
    void load() {
        listed.clear();
        ListFilterParameter filter = new ListFilterParameter();
        filter.getQFilters().addAll(list().getListFilterParameter().getQFilters());
        filter.setOrderBy(list().getListFilterParameter().getOrderBy());
        SetFilterEvent setFilter = new SetFilterEvent(new BillList(list().getBillFormId()), filter);
        listPlugins().forEach(p -> p.setFilter(setFilter));
        DynamicObject[] rows = BusinessDataServiceHelper.load(list().getBillFormId(), "id",
                filter.getQFilters().toArray(new QFilter[0]), filter.getOrderBy());
        for (DynamicObject row : rows) {
            listed.add(row.getLong("id"));
        }
        JSONObject columns = EntityMeta.of(list().getBillFormId()).getJSONObject("list");
        if (columns == null || rows.length == 0) {
            return;
        }
        BeforePackageDataEvent before = new BeforePackageDataEvent(List.of(rows));
        listPlugins().forEach(p -> p.beforePackageData(before));
        for (DynamicObject row : rows) {
            StringBuilder shown = new StringBuilder("row " + row.getPkValue() + ":");
            for (String column : columns.getJSONArray("columns").toJavaList(String.class)) {
                PackageDataEvent cell = new PackageDataEvent(null, row, column, row.get(column));
                listPlugins().forEach(p -> p.packageData(cell));
                shown.append(" ").append(column).append("=").append(cell.getFormatValue());
            }
            List<OperationColItem> items = new ArrayList<>();
            columns.getJSONArray("operations").toJavaList(String.class).forEach(key -> items.add(new OperationColItem(key)));
            PackageDataEvent operations = new PackageDataEvent(new ListOperationColumnDesc(), row, "operationcolumn", items);
            listPlugins().forEach(p -> p.packageData(operations));
            items.stream().filter(OperationColItem::isVisible).forEach(item -> shown.append(" [").append(item.getOperationKey()).append("]"));
            FormView.LOG.add("[" + list().getBillFormId() + " list] " + shown);
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> lists = new ArrayList<>();
        getPlugins().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> lists.add((AbstractListPlugin) p));
        return lists;
    }

    /** Clicks the hyperlink of a field in a row: the row gets the focus, the plugins may cancel the default link. */
    public void clickLink(String field, Long id) {
        select(List.of(id));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, field));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            FormView.LOG.add("[" + list().getBillFormId() + " list] opens " + id);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    /** Selects rows of the list; rows it does not list cannot be selected. */
    public void select(List<Long> ids) {
        selected.clear();
        ids.stream().filter(listed::contains).forEach(id -> selected.add(new ListSelectedRow(id)));
        FormView.LOG.add("[" + list().getBillFormId() + " list] selects " + selected + " of " + listed);
    }

    @Override
    protected OperationResult execute(String operateKey, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        List<Object> gone = new ArrayList<>();
        selected.forEach(row -> {
            DynamicObject obj = DataStore.load(list().getBillFormId(), row.getPrimaryKeyValue());
            if (obj == null) {
                gone.add(row.getPrimaryKeyValue());
            } else {
                objs.add(obj);
            }
        });
        OperationResult result = Operations.execute(list().getBillFormId(), operateKey, objs.toArray(new DynamicObject[0]), option);
        if (!gone.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(gone + " no longer exist");
        }
        load();
        return result;
    }
}
