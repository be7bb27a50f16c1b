/* Stand-in for the platform's tab container: the tab page its client shows, which it posts back to the select listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private String currentTab;
    private final List<TabSelectListener> selectListeners = new ArrayList<>();

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        client("activeTab " + tabKey);
        selectListeners.forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    /** Adds pages (their control metadata) to the tab. */
    public void addControls(List<Map<String, Object>> items) {
        client("addControls " + items.stream().map(i -> i.get("key") + " \"" + i.get("name") + "\"").toList());
    }
}
