/*
 * Stand-in for the platform's list view: lists the store's rows of its bill form under the list's
 * filters and those its plugins set; a run selects rows and clicks their hyperlinks, and list
 * operations act on the selected rows' objects.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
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

    /** Lists the rows of the bill form under the list's filters and those its plugins set. */
    void load() {
        listed.clear();
        ListFilterParameter filter = new ListFilterParameter();
        filter.getQFilters().addAll(list().getListFilterParameter().getQFilters());
        filter.setOrderBy(list().getListFilterParameter().getOrderBy());
        SetFilterEvent setFilter = new SetFilterEvent(filter);
        listPlugins().forEach(p -> p.setFilter(setFilter));
        for (DynamicObject row : BusinessDataServiceHelper.load(list().getBillFormId(), "id",
                filter.getQFilters().toArray(new QFilter[0]), filter.getOrderBy())) {
            listed.add(row.getLong("id"));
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
