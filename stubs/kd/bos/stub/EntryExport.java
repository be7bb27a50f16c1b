/*
 * Stand-in for the platform's export of an entry grid to Excel: writes a real xlsx through
 * ImportExport (first row the entry's field keys, then one row an entry row), tells the form's
 * export plugins (metadata "exportplugins") and reports the file as the user gets it.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

public final class EntryExport {

    private EntryExport() {
    }

    public static File export(FormView view, String entryKey) throws IOException, ReflectiveOperationException {
        List<String> fields = EntityMeta.of(view.getEntityId()).getJSONObject("entries").getJSONObject(entryKey)
                .getJSONArray("fields").toJavaList(String.class);
        List<List<Object>> rows = new ArrayList<>();
        rows.add(new ArrayList<>(fields));
        for (DynamicObject entryRow : view.getModel().getEntryEntity(entryKey)) {
            rows.add(fields.stream().map(entryRow::getString).collect(Collectors.toList()));
        }
        File file = ImportExport.writeXlsx(view.getEntityId() + "_" + entryKey, Map.of(entryKey, rows)).toFile();
        JSONArray plugins = EntityMeta.of(view.getEntityId()).getJSONArray("exportplugins");
        for (String cls : plugins == null ? List.<String>of() : plugins.toJavaList(String.class)) {
            ((IExportEntryPlugin) Class.forName(cls).getDeclaredConstructor().newInstance())
                    .afterExportEntry(new AfterExportEntryEvent(view, file));
        }
        // The file is read back only after every export plugin has run, so the logged row count,
        // column widths and header wrap flags show the file as those plugins left it.
        try (InputStream in = Files.newInputStream(file.toPath()); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            List<Integer> widths = new ArrayList<>();
            for (int c = 0; c < fields.size(); c++) {
                widths.add(sheet.getColumnWidth(c) / 256);
            }
            FormView.LOG.add("[" + view.getEntityId() + "] exports " + entryKey + ": " + (sheet.getLastRowNum() + 1)
                    + " rows, column widths " + widths + ", header cells wrap " + wraps(sheet.getRow(0)));
        }
        return file;
    }

    private static List<Boolean> wraps(Row row) {
        List<Boolean> wraps = new ArrayList<>();
        row.forEach(cell -> wraps.add(cell.getCellStyle().getWrapText()));
        return wraps;
    }
}
