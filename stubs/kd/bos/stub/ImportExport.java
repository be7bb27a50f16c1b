/*
 * Stand-in for the HR framework's import and export wizards of a list. The import reads a real xlsx
 * file (first row the field keys, second their captions, then one row a record) into rows of the
 * list's entity and tells the list's import plugins in the framework's order: start page, before
 * validate, before the validators, the validate handlers (rows they log against are not
 * imported), after validate, after the entities are loaded; it then saves the entities and tells
 * them the import is complete. The export writes a real xlsx (keys, captions, then the listed rows
 * unless it is the import template) under the file name and header its plugins give, the entity's
 * export plugins first, then the list's own (the name defaults to the ext params the plugins set,
 * else the entity).
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListColumn;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public final class ImportExport {

    private static Path folder;

    private ImportExport() {
    }

    /** The folder on this machine where uploaded and downloaded files live. */
    public static synchronized Path folder() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("soehrr-files");
        }
        return folder;
    }

    /** Writes rows to an xlsx file of that name in the files folder, numbered like a download when the name is taken. */
    public static Path writeXlsx(String fileName, List<List<Object>> rows) {
        return writeXlsx(fileName, Map.of("Sheet1", rows));
    }

    /** Writes an xlsx with a sheet of rows per name. */
    public static Path writeXlsx(String fileName, Map<String, List<List<Object>>> sheets) {
        try (Workbook book = new XSSFWorkbook()) {
            for (Map.Entry<String, List<List<Object>>> rows : sheets.entrySet()) {
                Sheet sheet = book.createSheet(rows.getKey());
                for (int r = 0; r < rows.getValue().size(); r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows.getValue().get(r).size(); c++) {
                        Object v = rows.getValue().get(r).get(c);
                        if (v instanceof Number) {
                            row.createCell(c).setCellValue(((Number) v).doubleValue());
                        } else if (v != null) {
                            row.createCell(c).setCellValue(v.toString());
                        }
                    }
                }
            }
            Path file = folder().resolve(fileName + ".xlsx");
            for (int n = 1; Files.exists(file); n++) {
                file = folder().resolve(fileName + "(" + n + ").xlsx");
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of an xlsx file's first sheet; whole numbers as Long, empty cells as null. */
    public static List<List<Object>> readXlsx(Path file) {
        List<List<Object>> rows = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file); Workbook book = new XSSFWorkbook(in)) {
            for (Row row : book.getSheetAt(0)) {
                List<Object> values = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    Object v = null;
                    if (cell != null && cell.getCellType() == CellType.NUMERIC) {
                        double d = cell.getNumericCellValue();
                        v = d == Math.rint(d) ? (Object) (long) d : (Object) d;
                    } else if (cell != null && cell.getCellType() == CellType.STRING) {
                        v = cell.getStringCellValue();
                    }
                    values.add(v);
                }
                rows.add(values);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /** Imports an xlsx file into the list's entity through the list's import plugins and validate handlers. */
    public static void importFile(ListView list, Path file) {
        if (!list.importing) {
            FormView.LOG.add("[" + list.getBillFormId() + " list] no import wizard is open");
            return;
        }
        list.importing = false;
        List<HRImportPlugin> plugins = list.getOtherPlugins().stream().filter(p -> p instanceof HRImportPlugin)
                .map(p -> (HRImportPlugin) p).collect(Collectors.toList());
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(list.getPageId());
        plugins.forEach(p -> p.afterLoadStartPage(start));
        String extParams = start.getExtParams();
        String entity = list.getBillFormId();
        List<List<Object>> rows = readXlsx(file);
        List<ImportBillData> datas = new ArrayList<>();
        for (int r = 2; r < rows.size(); r++) {
            JSONObject main = new JSONObject();
            for (int c = 0; c < rows.get(r).size(); c++) {
                main.put(String.valueOf(rows.get(0).get(c)), rows.get(r).get(c));
            }
            JSONObject data = new JSONObject();
            data.put(entity, main);
            datas.add(new ImportBillData(data, entity, "Sheet1", r + 1, r + 1));
        }
        plugins.forEach(p -> p.beforeValidate(new BeforeValidateEventArgs(extParams, datas)));
        plugins.forEach(p -> p.beforeInitValidator(new BeforeInitValidatorEventArgs()));
        ImportLog log = new ImportLog();
        list.getOtherPlugins().stream().filter(p -> p instanceof AbstractValidateHandler)
                .forEach(h -> ((AbstractValidateHandler) h).validate(datas, log));
        List<ImportBillData> passed = datas.stream().filter(d -> !log.getRowLogs().containsKey(d.getStartIndex())).collect(Collectors.toList());
        plugins.forEach(p -> p.afterValidate(new AfterValidateEventArgs(extParams, passed)));
        List<DynamicObject> objs = new ArrayList<>();
        DynamicObjectType type = EntityMeta.type(entity);
        for (ImportBillData d : passed) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : d.getData().getJSONObject(entity).entrySet()) {
                Object v = e.getValue();
                boolean empty = v == null || "".equals(v);
                obj.set(e.getKey(), type.refEntity(e.getKey()) == null ? v : empty ? null : DataStore.load(type.refEntity(e.getKey()), v));
            }
            objs.add(obj);
        }
        List<DynamicObject[]> listDys = new ArrayList<>();
        listDys.add(objs.toArray(new DynamicObject[0]));
        AfterLoadEntityEventArgs loaded = new AfterLoadEntityEventArgs(extParams, listDys);
        plugins.forEach(p -> p.afterLoadEntity(loaded));
        List<Object> saved = new ArrayList<>();
        loaded.getListDys().forEach(a -> saved.addAll(List.of(SaveServiceHelper.save(a))));
        plugins.forEach(p -> p.afterImportComplete(new AfterImportCompleteArgs(extParams)));
        list.load();
        FormView.LOG.add("[" + entity + " list] imports " + file.getFileName() + ": " + saved.size() + " of " + datas.size()
                + " rows saved; lists " + list.listed);
        log.getRowLogs().values().forEach(messages -> messages.forEach(m -> FormView.LOG.add("  import log: " + m)));
    }

    /** Exports the list (or, as the import template, only its header) to an xlsx file. */
    public static OperationResult export(ListView list, boolean withRows) {
        List<HRExportPlugin> plugins = new ArrayList<>();
        list.getOtherPlugins().stream().filter(p -> p instanceof HRExportPlugin).forEach(p -> plugins.add((HRExportPlugin) p));
        list.getPlugins().stream().filter(p -> p instanceof HRExportPlugin).forEach(p -> plugins.add((HRExportPlugin) p));
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(list.getPageId());
        plugins.forEach(p -> p.beforeShowConfirmMessage(confirm));
        AfterInitContextArgs context = new AfterInitContextArgs(confirm.getExtParams(),
                confirm.getExtParams() == null ? list.getBillFormId() : confirm.getExtParams());
        plugins.forEach(p -> p.afterInitContext(context));
        List<KeyValue> captions = new ArrayList<>();
        for (IListColumn column : list.getColumns()) {
            captions.add(new KeyValue(column.getKey(), column.getCaption() == null ? column.getKey() : column.getCaption().toString(),
                    captions.size()));
        }
        plugins.forEach(p -> p.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(captions)));
        captions.sort(Comparator.comparingInt(KeyValue::getIndex));
        List<List<Object>> rows = new ArrayList<>();
        rows.add(captions.stream().map(KeyValue::getKey).collect(Collectors.toList()));
        rows.add(captions.stream().map(KeyValue::getValue).collect(Collectors.toList()));
        if (withRows) {
            list.rows().forEach(row -> rows.add(captions.stream().map(k -> row.get(k.getKey())).collect(Collectors.toList())));
        }
        Path file = writeXlsx(context.getFileName(), rows);
        FormView.LOG.add("[" + list.getBillFormId() + " list] exports " + file.getFileName() + ": " + rows.get(1) + ", "
                + (rows.size() - 2) + " rows");
        return new OperationResult();
    }
}
