/*
 * Builds a tabbed container with one tab page per data strategy listed in the "datastrategyids"
 * custom parameter, and embeds a soehrr_mttalentdetail form in each page. Before the form opens,
 * its caption is set from the fill task id through MaintainTalentDetailViewCommon. After data
 * binding, the strategies are loaded with their number and name and sorted by number. Each
 * strategy then gets a tab page keyed by its id, and a child form is opened into that page
 * carrying the fill task, strategy and report classify ids. The tab select listener is registered,
 * but its handler does nothing.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;

public class MaintainTalentMultipePlugin extends HRDynamicFormBasePlugin implements TabSelectListener {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(showParameter);
        MaintainTalentDetailViewCommon.setCaptionName(showParameter, fillTaskId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void registerListener(EventObject eo){
        super.registerListener(eo);
        // The tab control key "tabap" must match the form layout; the same key is used again in
        // afterBindData to add the generated pages.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Long> dataStrategyList = showParameter.getCustomParam("datastrategyids");
        DynamicObject[] dataStrategyByIds = DataStrategyService.ins().getDataStrategyByIds(dataStrategyList, new String[]{"number", "name"});
        Tab tab = this.getControl("tabap");
        List<Map<String, Object>> items = new ArrayList(dataStrategyByIds.length);
        // Numbers are compared as strings, so strategies numbered "002" and "001" show "001"
        // first, and "10" sorts before "9".
        List<DynamicObject> orderCollect = Arrays.stream(dataStrategyByIds).sorted(Comparator.comparing((dataStrategyById) -> {
            return dataStrategyById.getString("number");
        })).collect(Collectors.toList());
        orderCollect.forEach((dataStrategy) -> {
            TabPageAp tabPageAp = new TabPageAp();
            // The strategy id as a string serves both as the tab page key and as the child form's
            // target key, which is what puts each child form in its own tab.
            String tabPageId = String.valueOf(dataStrategy.getLong("id"));
            tabPageAp.setKey(tabPageId);
            tabPageAp.setName(new LocaleString(dataStrategy.getString("name")));
            Map<String, Object> tabPageMap = tabPageAp.createControl();
            tabPageMap.put(tabPageId, tabPageAp);
            items.add(tabPageMap);
            // Both ids come from the same show parameter, so every child form gets the same fill
            // task and report classify values and only the strategy id differs.
            Long reportClassifyId = MaintainTalentDetailViewCommon.getReportClassifyId(showParameter);
            Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(showParameter);
            FormShowParameter mttalentDetailSP = new FormShowParameter();
            mttalentDetailSP.setFormId("soehrr_mttalentdetail");
            mttalentDetailSP.setCustomParam("filltaskid", fillTaskId);
            mttalentDetailSP.setCustomParam("datastrategyid", dataStrategy.getLong("id"));
            mttalentDetailSP.setCustomParam("reportclassifyid", reportClassifyId);
            // InContainer together with the target key embeds the child form inside the tab page
            // whose key equals tabPageId rather than opening a separate window.
            mttalentDetailSP.getOpenStyle().setShowType(ShowType.InContainer);
            mttalentDetailSP.getOpenStyle().setTargetKey(tabPageId);
            this.getView().showForm(mttalentDetailSP);
        });
        // The page definitions are gathered in items and added to the tab in a single call once
        // every strategy has been handled.
        tab.addControls(items);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }
}
