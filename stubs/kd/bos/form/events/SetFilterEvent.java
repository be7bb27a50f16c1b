/* Stand-in for the platform's event that sets a list's filters and order. */
package kd.bos.form.events;

import kd.bos.list.ListFilterParameter;

public class SetFilterEvent {

    private final ListFilterParameter filterParameter;

    public SetFilterEvent(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setOrderBy(String orderBy) {
        filterParameter.setOrderBy(orderBy);
    }
}
