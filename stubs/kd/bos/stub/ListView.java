/*
 * Stand-in for the platform's list view: lists the store's rows of its bill form under the list's
 * filters and those its plugins set (each time it lists), and has its plugins package each row: the
 * columns (the bill form's "fields") and the items of the operation column ("operationcolumn"). On
 * opening it tells its list plugins (custom control metas, columns) before binding and listing; a run
 * selects rows or clicks a hyperlink, list operations act on the selected rows' objects, and the HR
 * import and export operations go to their wizard (ImportExport).
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends kd.bos.mvc.list.ListView {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    /** The listed rows as the plugins packaged them: the columns' values by column key. */
    private final List<Map<String, Object>> rows = new ArrayList<>();
    /** Whether the import wizard is open, waiting for a file. */
    boolean importing;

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

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> lists = new ArrayList<>();
        getPlugins().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> lists.add((AbstractListPlugin) p));
        return lists;
    }

    /** Tells the list plugins (controls, columns), binds, then lists and packages the rows. */
    void start() {
        listPlugins().forEach(p -> p.loadCustomControlMetas(new LoadCustomControlMetasArgs(list())));
        JSONArray fields = EntityMeta.of(list().getBillFormId()).getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            ListColumn column = new ListColumn();
            column.setKey(fields.getString(i));
            column.setListFieldKey(fields.getString(i));
            columns.add(column);
        }
        listPlugins().forEach(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns)));
        EventObject e = new EventObject(this);
        getPlugins().forEach(p -> p.beforeBindData(e));
        getPlugins().forEach(p -> p.afterBindData(e));
        load();
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** Lists the rows of the bill form under the list's filters and those its plugins set, then packages them. */
    void load() {
        listed.clear();
        ListFilterParameter filter = new ListFilterParameter();
        filter.getQFilters().addAll(list().getListFilterParameter().getQFilters());
        filter.setOrderBy(list().getListFilterParameter().getOrderBy());
        SetFilterEvent setFilter = new SetFilterEvent(getControl("billlistap"), filter);
        listPlugins().forEach(p -> p.setFilter(setFilter));
        setFilter.getPermQFilters().forEach(filter.getQFilters()::add);
        DynamicObject[] objs = BusinessDataServiceHelper.load(list().getBillFormId(), "id",
                filter.getQFilters().toArray(new QFilter[0]), filter.getOrderBy());
        for (DynamicObject row : objs) {
            listed.add(row.getLong("id"));
        }
        selected.removeIf(row -> !listed.contains(DataStore.toLong(row.getPrimaryKeyValue())));
        packageRows(objs);
    }

    /** Has the plugins package the listed rows: each column's value (a basedata by its name) and the operation column's items. */
    private void packageRows(DynamicObject[] objs) {
        rows.clear();
        JSONArray operations = EntityMeta.of(list().getBillFormId()).getJSONArray("operationcolumn");
        if (columns.isEmpty() && operations == null || objs.length == 0) {
            return;
        }
        BeforePackageDataEvent before = new BeforePackageDataEvent(List.of(objs));
        listPlugins().forEach(p -> p.beforePackageData(before));
        for (DynamicObject obj : objs) {
            Map<String, Object> row = new LinkedHashMap<>();
            StringBuilder shown = new StringBuilder("row " + obj.getPkValue() + ":");
            for (IListColumn column : columns) {
                Object value = obj.get(column.getListFieldKey());
                PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(column.getKey()), obj, column.getKey(),
                        value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value);
                listPlugins().forEach(p -> p.packageData(cell));
                row.put(column.getKey(), cell.getFormatValue());
                shown.append(" ").append(column.getKey()).append("=").append(cell.getFormatValue());
            }
            if (operations != null) {
                List<OperationColItem> items = new ArrayList<>();
                operations.toJavaList(String.class).forEach(key -> items.add(new OperationColItem(key)));
                PackageDataEvent cell = new PackageDataEvent(new ListOperationColumnDesc(), obj, "operationcolumn", items);
                listPlugins().forEach(p -> p.packageData(cell));
                items.stream().filter(OperationColItem::isVisible).forEach(item -> shown.append(" [").append(item.getOperationKey()).append("]"));
            }
            rows.add(row);
            FormView.LOG.add("[" + list().getBillFormId() + " list] " + shown);
        }
    }

    /** The listed rows' values of the columns, by column key, as packaged. */
    public List<Map<String, Object>> rows() {
        return rows;
    }

    /** Clicks the hyperlink of a field in a row: the row gets the focus, the plugins may cancel the default link. */
    public void clickLink(String field, Long id) {
        select(List.of(id));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), field));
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
        if ("refresh".equals(operateKey)) {
            load();
            FormView.LOG.add("[" + list().getBillFormId() + " list] lists " + listed);
            return new OperationResult();
        }
        if ("importdata_hr".equals(operateKey)) {
            importing = true;
            FormView.LOG.add("[" + list().getBillFormId() + " list] shows the import wizard" + option);
            return new OperationResult();
        }
        if (operateKey.startsWith("export_from_")) {
            return ImportExport.export(this, "export_from_list_hr".equals(operateKey));
        }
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
