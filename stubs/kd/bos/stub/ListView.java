/*
 * Stand-in for the platform's list view: lists the store's rows of its bill form under the list's
 * filters; a run selects rows, and list operations act on the selected rows' objects. On opening it
 * tells its list plugins (custom control metas, columns, filter) before listing and binding; the
 * HR import and export operations go to their wizard (ImportExport).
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends kd.bos.mvc.list.ListView {

    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    /** The filters and order the list plugins add. */
    private final ListFilterParameter pluginFilter = new ListFilterParameter();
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

    /** Tells the list plugins (controls, columns, filter), lists the rows and binds. */
    void start() {
        List<AbstractListPlugin> lists = new ArrayList<>();
        getPlugins().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> lists.add((AbstractListPlugin) p));
        lists.forEach(p -> p.loadCustomControlMetas(new LoadCustomControlMetasArgs(list())));
        JSONArray fields = EntityMeta.of(list().getBillFormId()).getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            ListColumn column = new ListColumn();
            column.setKey(fields.getString(i));
            column.setListFieldKey(fields.getString(i));
            columns.add(column);
        }
        lists.forEach(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns)));
        SetFilterEvent filter = new SetFilterEvent(this, pluginFilter);
        lists.forEach(p -> p.setFilter(filter));
        load();
        EventObject e = new EventObject(this);
        getPlugins().forEach(p -> p.beforeBindData(e));
        getPlugins().forEach(p -> p.afterBindData(e));
        logRows();
    }

    private void logRows() {
        if (!columns.isEmpty()) {
            FormView.LOG.add("[" + list().getBillFormId() + " list] rows " + rows());
        }
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** Lists the rows of the bill form under the list's and the plugins' filters. */
    void load() {
        listed.clear();
        List<QFilter> all = new ArrayList<>(list().getListFilterParameter().getQFilters());
        all.addAll(pluginFilter.getQFilters());
        String orderBy = pluginFilter.getOrderBy() != null ? pluginFilter.getOrderBy() : list().getListFilterParameter().getOrderBy();
        for (DynamicObject row : BusinessDataServiceHelper.load(list().getBillFormId(), "id", all.toArray(new QFilter[0]), orderBy)) {
            listed.add(row.getLong("id"));
        }
        selected.removeIf(row -> !listed.contains(DataStore.toLong(row.getPrimaryKeyValue())));
    }

    /** The listed rows' values of the columns, by column key. */
    public List<Map<String, Object>> rows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Long id : listed) {
            DynamicObject obj = DataStore.load(list().getBillFormId(), id);
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach(c -> row.put(c.getKey(), obj.get(c.getListFieldKey()) instanceof DynamicObject
                    ? ((DynamicObject) obj.get(c.getListFieldKey())).getString("name") : obj.get(c.getListFieldKey())));
            rows.add(row);
        }
        return rows;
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
            logRows();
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
