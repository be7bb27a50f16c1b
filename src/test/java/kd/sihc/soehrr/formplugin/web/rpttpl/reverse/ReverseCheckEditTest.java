/*
 * Covers the reverse check dialog opened from the editor's setReverseCheck callback, using the
 * shared run with step lists that start from ON. The tests add display fields from a picker, name
 * them and save them back. They check the refusals for an empty list or a blank name, and that
 * turning the check off saves it disabled. They also import the fields of a started check from
 * another template after a confirm. Saved results are read back through ReverseCheckService from
 * the sheet invoker's cache.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.reverse;

import static kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.ScenarioHost;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;

class ReverseCheckEditTest {

    /** Opens the reverse check from the editor and turns it on. */
    private static final String ON = """
        {"spread": "callback", "method": "setReverseCheck"}, {"in": "soehrr_reversecheck", "set": "isstartcheck", "value": true}""";

    /**
     * Formats each saved mapping as "<report field id> <alias>", for example "51 工号".
     */
    private static List<String> fields(FormView view) {
        ReverseCheckDto dto = ReverseCheckService.ins().getReverseCheckByCache(SheetManager.getSheetFromView(view).getInvoker());
        return dto.getFieldMappings().stream().map(m -> m.getReportField().getLong("id") + " " + m.getFieldAlias()).toList();
    }

    @Test
    void displayFieldsPickedFromTheStrategysObjectAndNamedAreSavedBackOnlyWhenComplete() throws IOException {
        // Fields 51 and 52 are picked and only row 1 is named. Row 0 is saved as 工号 without being
        // set, so a picked field arrives with a name.
        FormView view = run("rpttpl-dialogs.json", ON + """
            , {"in": "soehrr_reversecheck", "op": "donothing_add"}, {"in": "soehrr_reversecheck", "pick": [51, 52]},
            {"in": "soehrr_reversecheck", "set": "fieldalias", "row": 1, "value": "员工姓名"},
            {"in": "soehrr_reversecheck", "op": "save_donothing"}""");
        FormView dialog = view.shown.get(0);
        // The picker opened by add lists exactly fields 51 and 52.
        assertEquals(List.of(51L, 52L), dialog.shown.get(0).listed);
        assertEquals(List.of("添加成功。"), dialog.messages);
        assertTrue(dialog.closed);
        assertEquals(List.of("反查设置成功。"), view.messages);
        assertEquals(List.of("51 工号", "52 员工姓名"), fields(view));

        // Saving with the check on but no fields is refused, and so is saving after clearing field
        // 51's name. Turning the check off then saves with no fields and a disabled check.
        view = run("rpttpl-dialogs.json", ON + """
            , {"in": "soehrr_reversecheck", "op": "save_donothing"},
            {"in": "soehrr_reversecheck", "op": "donothing_add"}, {"in": "soehrr_reversecheck", "pick": [51]},
            {"in": "soehrr_reversecheck", "set": "fieldalias", "row": 0, "value": ""}, {"in": "soehrr_reversecheck", "op": "save_donothing"},
            {"in": "soehrr_reversecheck", "set": "isstartcheck", "value": false}, {"in": "soehrr_reversecheck", "op": "save_donothing"}""");
        assertEquals(List.of("请设置“反查显示字段”或关闭“启用反查”。", "添加成功。", "请按要求填写“显示名称”。"), view.shown.get(0).messages);
        assertEquals(List.of(), fields(view));
        assertFalse(ReverseCheckService.ins().getReverseCheckByCache(SheetManager.getSheetFromView(view).getInvoker()).isEnable());
    }

    @Test
    void importListsTheStartedChecksOfCurrentVersionsAndReplacesTheFieldsAfterTheConfirm() throws IOException {
        // The first donothing_ok runs before any import row is selected and is refused. The
        // second, after selecting row 0, raises the confirm.
        FormView view = run("rpttpl-dialogs.json", ON + """
            , {"in": "soehrr_reversecheck", "op": "donothing_add"}, {"in": "soehrr_reversecheck", "pick": [52]},
            {"in": "soehrr_reversecheck", "op": "donothing_import"}, {"in": "soehrr_reversecheckim", "op": "donothing_ok"},
            {"in": "soehrr_reversecheckim", "select": "entryentity", "rows": [0]}, {"in": "soehrr_reversecheckim", "op": "donothing_ok"}""");
        FormView im = ScenarioHost.shownForm(view, "soehrr_reversecheckim");
        // The import list offers one started check: check 98 of template 72 with fields 工号；姓名.
        assertEquals(List.of("98 72 工号；姓名"), im.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("reversecheck") + " " + r.getLong("rpttpl") + " " + r.getString("reversecheckfield")).toList());
        assertEquals(List.of("请选择数据。"), im.messages);
        assertEquals("将覆盖原有反查字段，确认继续？", im.confirms.get(0).message);

        // Answering Yes closes the import form and replaces the earlier picked 52 with both
        // imported fields, 51 工号 and 52 姓名.
        im.answer("Yes");
        FormView dialog = view.shown.get(0);
        assertTrue(im.closed);
        assertEquals(List.of("添加成功。", "引用成功。"), dialog.messages);
        assertEquals(List.of("51 工号", "52 姓名"), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("reportfield") + " " + r.getString("fieldalias")).toList());
    }
}
