/*
 * Checks the cycle collect scheme list. The order is newest first, as read from the trace. Disable
 * with nothing selected and enablesave with two rows are refused, while enablesave on one row
 * stores enable "1". The number link opens the detail page for enabled or disabled schemes and the
 * bill for a draft. The chain scenario follows links into the running detail page with its records
 * list.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class CycCollectTaskListPluginTest {

    @Test
    void theListIsNewestFirstAndEnableSaveTakesOneRowAndDisableNeedsOne() throws IOException {
        // Disable runs with nothing selected, then enablesave with 92 and 94, then with 94 alone.
        ListView view = (ListView) RptTplFormPluginTest.run("cyccollecttask-list.json", """
            {"toolbar": "tbldisable", "op": "disable"}, {"selectList": [92, 94]}, {"toolbar": "tblenablesave", "op": "enablesave"},
            {"selectList": [94]}, {"toolbar": "tblenablesave", "op": "enablesave"}""");
        assertTrue(RptTplFormPluginTest.out.contains("of [94, 92, 93]"));
        assertEquals(List.of("请选择要执行的数据。", "仅支持单条数据操作。"), view.messages);
        assertEquals("1", DataStore.load("soehrr_cyccollecttask", 94L).getString("enable"));
    }

    @Test
    void theNumberOfAnEnabledOrDisabledSchemeOpensItsDetailAndOfADraftTheBill() throws IOException {
        FormView view = RptTplFormPluginTest.run("cyccollecttask-list.json", """
            {"link": "number", "row": 92}, {"link": "number", "row": 94}, {"link": "number", "row": 93}""");
        // Only 92 and 93 appear among the shown forms, 92 as the detail page; the opening of 94
        // shows up only as a trace line.
        assertEquals(List.of(92L, 93L), view.shown.stream().map(f -> f.getFormShowParameter().getCustomParam("id")).toList());
        assertEquals("soehrr_cyccollschdetail", view.shown.get(0).getEntityId());
        assertTrue(RptTplFormPluginTest.out.contains("list] opens 94"));
    }

    @Test
    void aNumberOpensTheRunningDetailPageWithItsRecordsAndItsEnable() throws IOException {
        FormView view = CycleCollectTaskFormPluginTest.run("cyccollecttask-list-chain.json");
        assertEquals(List.of("仅支持单条数据操作。"), view.messages);
        assertEquals(Boolean.TRUE, view.shown.get(0).visible.get("starttimeflexpanelap"));
        // The second form shown by the detail page lists records 703 then 701.
        assertEquals(List.of(703L, 701L), view.shown.get(0).shown.get(1).listed);
        assertEquals("1", DataStore.load("soehrr_cyccollecttask", 91L).getString("enable"));
        assertEquals(Boolean.TRUE, view.shown.get(1).visible.get("starttimeflexpanelap"));
    }
}
