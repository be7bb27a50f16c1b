/*
 * Tests the report-template list plugin. Each test runs list steps against rpttpl-list.json and
 * checks the messages and the records left in DataStore. A list operation with no selected rows is
 * refused with a message. Delete removes the templates together with their areas, rules,
 * abbreviations and variables. Audit appends a new current version carrying the audited version's
 * areas and variables, and toolbar submit passes a from=bos_list option.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;

class RptTplListPluginTest {

    @Test
    void deleteTakesTheTemplatesConfigurationsWithThemAndNeedsASelection() throws IOException {
        // The first delete has no selection and gives the only message; the second deletes
        // templates 71 and 72.
        FormView view = RptTplFormPluginTest.run("rpttpl-list.json", """
            {"op": "delete"}, {"selectList": [71, 72]}, {"op": "delete"}""");
        assertEquals(List.of("请选择要执行的数据。"), view.messages);
        assertEquals(List.of(), DataStore.ids("soehrr_rpttpl"));
        assertEquals(List.of(), DataStore.ids("soehrr_rpttplarea"));
        assertEquals(List.of(), DataStore.ids("soehrr_rpttplverrule"));
        assertEquals(List.of(), DataStore.ids("soehrr_rptabbreviation"));
        assertEquals(List.of(), DataStore.ids("soehrr_rpttplvar"));
    }

    @Test
    void auditGivesEachTemplateANewEditVersionWithTheAuditedOnesAreas() throws IOException {
        // Template 72 already has two versions, so audit makes the third the only current one.
        RptTplFormPluginTest.run("rpttpl-list.json", "{\"selectList\": [72]}, {\"op\": \"audit\"}");
        List<DynamicObject> entries = DataStore.load("soehrr_rpttpl", 72L).getDynamicObjectCollection("entryentity");
        assertEquals(List.of(false, false, true), entries.stream().map(e -> e.getBoolean("isnowedit")).toList());
        long newEntry = entries.get(2).getLong("id");
        // Exactly one area and one variable are copied onto the new version.
        assertEquals(1, DataStore.loadAll("soehrr_rpttplarea").stream().filter(a -> a.getLong("repentryid") == newEntry).count());
        assertEquals(1, DataStore.loadAll("soehrr_rpttplvar").stream().filter(v -> v.getLong("repentryid") == newEntry).count());
        assertEquals("C", DataStore.load("soehrr_rpttpl", 72L).getString("status"));
    }

    @Test
    void submitFromTheListSaysSoAndToolbarItemsNeedASelection() throws IOException {
        // The first submit has no selection and is refused. The second submits 71 from the
        // toolbar, and unsubmit then reverses it.
        FormView view = RptTplFormPluginTest.run("rpttpl-list.json", """
            {"toolbar": "tblsubmit", "op": "submit"}, {"selectList": [71]}, {"toolbar": "tblsubmit", "op": "submit"}, {"op": "unsubmit"}""");
        assertEquals(List.of("请选择要执行的数据。"), view.messages);
        assertTrue(RptTplFormPluginTest.out.contains("operation submit {from=bos_list} done"));
        assertTrue(RptTplFormPluginTest.out.contains("operation unsubmit done"));
        // After submit and unsubmit, template 71 ends at status A.
        assertEquals("A", DataStore.load("soehrr_rpttpl", 71L).getString("status"));
    }
}
