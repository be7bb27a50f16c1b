/*
 * Runs the cyccollschdetail scenario on the detail page of disabled scheme 92. The edit form opens
 * with soursepage set to the detail page, and the records list gets cycCollectTaskId 92. After
 * enabling, the store and the model hold enable "1" and the enable button is hidden, with no
 * messages.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;

class CycCollectSchDetailPluginTest {

    @Test
    void aDisabledSchemeIsEditedFromItsDetailPageThenEnabledAndShownSo() throws IOException {
        FormView view = CycleCollectTaskFormPluginTest.run("cyccollschdetail.json");
        assertEquals("1", DataStore.load("soehrr_cyccollecttask", 92L).getString("enable"));
        assertEquals("1", view.getModel().getValue("enable"));
        assertEquals(Boolean.FALSE, view.visible.get("bar_enable"));
        // Opened forms are found by entity id, not by index, so the order in which they were shown
        // does not matter.
        FormView edit = view.shown.stream().filter(f -> f.getEntityId().equals("soehrr_cyccollecttask")).findFirst().orElseThrow();
        assertEquals("soehrr_cyccollschdetail", edit.getFormShowParameter().getCustomParam("soursepage"));
        FormView records = view.shown.stream().filter(f -> f.getEntityId().equals("bos_list")).findFirst().orElseThrow();
        assertEquals(92L, (Long) records.getFormShowParameter().getCustomParam("cycCollectTaskId"));
        assertEquals(List.of(), view.messages);
    }
}
