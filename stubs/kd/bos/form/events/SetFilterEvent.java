/* Stand-in for the platform's event that sets a list's filters and order: its source is the list control. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final Object source;
    private final ListFilterParameter filterParameter;

    public SetFilterEvent(Object source, ListFilterParameter filterParameter) {
        this.source = source;
        this.filterParameter = filterParameter;
    }

    public Object getSource() {
        return source;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        filterParameter.getQFilters().addAll(filters);
    }

    public void setOrderBy(String orderBy) {
        filterParameter.setOrderBy(orderBy);
    }
}
