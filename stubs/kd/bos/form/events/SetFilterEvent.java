/*
 * Stand-in for the platform's list filter event: its source is the list control; the filters and order a
 * plugin adds to its list, and the main-org and data-permission filters the list applies (the stand-in list
 * has none of its own: only what a plugin sets is applied, and clearing them leaves the filters as they are).
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListFilterParameter filter;
    private QFilter mainOrgQFilter;
    private List<QFilter> dataPermQFilters = new ArrayList<>();
    private QFilter specialDataPermQFilter;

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

    /** The filter of the user's main org; the stand-in's lists have none unless a plugin sets one. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    /** The data-permission filters; the stand-in's permissions restrict no list rows. */
    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }

    public List<QFilter> getBasedataCoreQFilters() {
        return new ArrayList<>();
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    /** The main org, data-permission and special data-permission filters the list applies. */
    public List<QFilter> getPermQFilters() {
        List<QFilter> filters = new ArrayList<>(dataPermQFilters);
        filters.add(mainOrgQFilter);
        filters.add(specialDataPermQFilter);
        filters.removeIf(java.util.Objects::isNull);
        return filters;
    }
}
