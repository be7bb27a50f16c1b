/*
 * Stand-in for the platform's list filter event: its source is the list control; the filters and order a
 * plugin adds to its list. The stand-in list adds no main-org or data permission filters of its own, so
 * clearing them leaves the filters as they are.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListFilterParameter filter;

    public SetFilterEvent(Object source, ListFilterParameter filter) {
        super(source);
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return filter.getQFilters();
    }

    public void setCustomQFilters(List<QFilter> filters) {
        filter.getQFilters().addAll(filters);
    }

    public void setOrderBy(String orderBy) {
        filter.setOrderBy(orderBy);
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
    }
}
