/* Stand-in for the platform's list box control: its items go to the client, clicks come back. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {

    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public List<ListboxClickListener> getListboxClickListeners() {
        return listeners;
    }

    public void addItems(List<ListboxItem> items) {
        client("addItems " + items.stream().map(i -> i.getId() + ":" + i.getContent()).collect(Collectors.toList()));
    }

    public void activeItem(String itemId) {
        client("activeItem " + itemId);
    }

    public void listboxClick(String itemId) {
        client("listboxClick " + itemId);
    }
}
