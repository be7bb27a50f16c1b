/*
 * Tests the cell-abbreviation dialog opened from a report template. Steps built by
 * SetQuickAccessFormPluginTest.open are run against a template example, and the test then inspects
 * the shown dialog, its tabs and rows, and the configuration stored through the sheet's invoker
 * after saveback. The last run uses the quick-fill example, where saveback without the needed
 * abbreviations is refused and the dialog stays open.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest.run;
import static kd.sihc.soehrr.formplugin.web.rpttpl.SetQuickAccessFormPluginTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.ScenarioHost;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.report.dto.CellAbbreviationDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;

class RptAbbreviationPluginTest {

    @Test
    void oneTabPerAreaRowShowsItsCellsAndSaveBackReturnsTheNamesOfAllTabs() throws IOException {
        FormView view = run("rpttpl-dialogs.json", open(1, 1, "setAbbreviation"));
        FormView dialog = ScenarioHost.shownForm(view, "soehrr_rptabbreviation");
        // Tab page keys count area rows from 1 while their labels show the sheet row, so page 1 is
        // labelled "2行" and page 2 "3行".
        assertTrue(RptTplFormPluginTest.out.contains("tabap addControls [1 \"2行\"]"));
        assertTrue(RptTplFormPluginTest.out.contains("tabap addControls [2 \"3行\"]"));
        // The first tab lists one entry per cell of its row, columns B and C.
        assertEquals(List.of("B", "C"), dialog.getModel().getEntryEntity("dispentry").stream().map(r -> r.getString("coldisp")).toList());
        assertEquals("总部人数", dialog.getModel().getValue("dispname", 0).toString());

        // Edits row 1 on the first tab, switches to page 2, edits its row 0, then saves. Edits on
        // both tabs must survive the tab switch.
        view = run("rpttpl-dialogs.json", open(1, 1, "setAbbreviation") + """
            , {"in": "soehrr_rptabbreviation", "set": "dispname", "row": 1, "value": "总部工资"},
            {"in": "soehrr_rptabbreviation", "tab": "tabap", "page": "2"},
            {"in": "soehrr_rptabbreviation", "set": "dispname", "row": 0, "value": "分部人数"},
            {"in": "soehrr_rptabbreviation", "op": "saveback"}""");
        assertEquals(List.of("设置成功。"), view.messages);
        CellAbbreviationDto dto = SheetManager.getSheetFromView(view).getInvoker()
                .<CellAbbreviationDto>getAllEnableByEntityId("soehrr_rptabbreviation").get(0);
        // Entries come back as row:col pairs across both tabs. The cell left untouched on the
        // second tab stores null.
        assertEquals(List.of("1:1 总部人数", "1:2 总部工资", "2:1 分部人数", "2:2 null"), dto.getCellAbbrevEntries().stream()
                .map(e -> e.getRow() + ":" + e.getCol() + " " + e.getAbbreviation()).toList());

        view = run("rpttpl-quickfill.json", open(1, 1, "setAbbreviation") + ", {\"in\": \"soehrr_rptabbreviation\", \"op\": \"saveback\"}");
        assertEquals(List.of("请按要求设置“单元格简称”。"), view.shown.get(0).messages);
        // The refused dialog remains open, so the user can still enter the abbreviations.
        assertFalse(view.shown.get(0).closed);
    }
}
