/*
 * Stand-in for the platform's tab container: the tab page its client shows (at first the first page), which it posts
 * back to the select listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.stub.EntityMeta;

public class Tab extends Control {

    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        client("activeTab " + tabKey);
        select(tabKey);
    }

    /** The client shows a page (asked for, or clicked by the user) and posts the selection: the listeners are told. */
    public void select(String tabKey) {
        currentTab = tabKey;
        tabSelectListeners.forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Pages made at run time (their control metadata), sent to the client. */
    public void addControls(List<Map<String, Object>> items) {
        client("addControls " + items.stream().map(i -> i.get("key") + " \"" + i.get("name") + "\"").toList());
    }

    /** The page shown: the first of the form's metadata "tabpages" until another is shown. */
    public String getCurrentTab() {
        JSONObject pages = EntityMeta.of(view.getEntityId()).getJSONObject("tabpages");
        return currentTab != null || pages == null || !pages.containsKey(key) ? currentTab : pages.getJSONArray(key).getString(0);
    }
}
