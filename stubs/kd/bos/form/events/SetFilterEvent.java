/*
 * Stand-in for the platform's event that sets a list's filters and order. The stand-in list adds no
 * main-org or data permission filters of its own, so clearing them leaves the filters as they are.
 */
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final ListFilterParameter filterParameter;

    public SetFilterEvent(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setOrderBy(String orderBy) {
        filterParameter.setOrderBy(orderBy);
    }

    public List<QFilter> getQFilters() {
        return filterParameter.getQFilters();
    }

    public void setMainOrgQFilter(QFilter filter) {
    }

    public void setDataPermQFilters(List<QFilter> filters) {
    }

    public void setSpecialDataPermQFilter(QFilter filter) {
    }
}
