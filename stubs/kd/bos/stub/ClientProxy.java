/*
 * Stand-in for a form's client in the browser. The spreadsheet renderer is not rebuilt: every
 * command sent to a control is recorded in the view's log; for a spreadsheet control it keeps the
 * workbook last set, applies the run's cell edits, selections and formulas and the links it is
 * asked to show to it, posts the edits to the control, and answers a request for the workbook or its formulas by posting it back under the
 * callback name asked for, once the current request is done. In virtual mode it keeps the pages of
 * detail rows it is sent in place, inserts and deletes rows, and answers a request for the values of
 * ranges (by sheet index) with them, compressed.
 */
package kd.bos.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

public class ClientProxy implements IClientViewProxy {

    private final FormView view;
    private final Map<String, JSONObject> workbooks = new HashMap<>();
    private final Map<String, String> activeSheets = new HashMap<>();
    private final Map<String, Map<String, Object>> viewStates = new HashMap<>();
    /** What the browser was asked to post back, by any of its forms. */
    private static final Deque<Runnable> posts = new ArrayDeque<>();

    ClientProxy(FormView view) {
        this.view = view;
    }

    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    /** The workbook the client of a spreadsheet control shows. */
    public JSONObject getWorkbook(String key) {
        return workbooks.get(key);
    }

    @SuppressWarnings("unchecked")
    public void invokeControlMethod(String key, String methodName, Object... args) {
        FormView.client(view, key, methodName + " " + ("batchInvoke".equals(methodName)
                ? "(" + ((List<?>) args[0]).size() + " commands)" : FormView.brief(JSON.toJSONString(args))));
        Object arg = args.length > 0 ? args[0] : null;
        switch (methodName) {
            case "setSpreadJson":
                // the workbook may come compressed (the form's stored workbook), as the client reads it
                workbooks.put(key, JSON.parseObject(GzipTools.uncompressJson((String) arg), Feature.OrderedField));
                activeSheets.remove(key);
                break;
            case "setActiveSheet":
                activeSheets.put(key, (String) arg);
                break;
            case "getSpreadJson":
                String callback = (String) ((Map<String, Object>) arg).get("invokeMethod");
                posts.add(() -> callBack(key, callback, JSON.toJSONString(workbooks.get(key))));
                break;
            case "getFormula":
                String formulaCallback = (String) ((Map<String, Object>) arg).get("invokeMethod");
                posts.add(() -> callBack(key, formulaCallback, formulas(key)));
                break;
            case "setCellLink":
                // the renderer shows a linked cell (range "row:col:1:1" of sheet si) underlined and centred, with a hyperlink
                Map<String, Object> link = (Map<String, Object>) arg;
                String[] at = ((String) link.get("range")).split(":");
                JSONObject linked = workbooks.get(key).getJSONObject("sheets").getJSONObject((String) link.get("si"))
                        .getJSONObject("data").getJSONObject("dataTable").getJSONObject(at[0]).getJSONObject(at[1]);
                linked.put("hyperlink", new JSONObject());
                JSONObject style = linked.containsKey("style") ? linked.getJSONObject("style") : new JSONObject();
                style.put("hAlign", 1);
                style.put("textDecoration", 1);
                linked.put("style", style);
                break;
            case "batchInvoke":
                for (Map<String, Object> command : (List<Map<String, Object>>) arg) {
                    invokeControlMethod(key, (String) command.get("method"), ((List<Object>) command.get("args")).toArray());
                }
                break;
            case "setPageData":
                Map<String, Object> page = (Map<String, Object>) arg;
                List<List<Object>> rows = (List<List<Object>>) page.get("data");
                for (int r = 0; r < rows.size(); r++) {
                    for (int c = 0; c < rows.get(r).size(); c++) {
                        ExcelUtils.setCellValue(sheetAt(key, (Integer) page.get("si")), (Integer) page.get("row") + r,
                                (Integer) page.get("col") + c, rows.get(r).get(c));
                    }
                }
                break;
            case "getRangeValues":
                Map<String, Object> request = (Map<String, Object>) arg;
                posts.add(() -> callBack(key, (String) request.get("invokeMethod"), GzipTools.compressJson(JSON.toJSONString(
                        rangeValues(key, (Map<String, Map<String, Integer>>) request.get("ranges"))))));
                break;
            case "addRows":
                Map<String, Object> insert = (Map<String, Object>) arg;
                int insertAt = (Integer) insert.get("row");
                ExcelUtils.shiftRows(sheetAt(key, (Integer) insert.get("si")), r -> r >= insertAt ? r + (Integer) insert.get("count") : r);
                break;
            case "deleteRows":
                Map<String, Object> delete = (Map<String, Object>) arg;
                List<Integer> deleted = (List<Integer>) delete.get("rows");
                ExcelUtils.shiftRows(sheetAt(key, (Integer) delete.get("si")),
                        r -> deleted.contains(r) ? -1 : r - (int) deleted.stream().filter(d -> d < r).count());
                break;
            default:
        }
    }

    private JSONObject sheet(String key) {
        JSONObject sheets = workbooks.get(key).getJSONObject("sheets");
        String name = activeSheets.getOrDefault(key, sheets.keySet().iterator().next());
        return sheets.getJSONObject(name);
    }

    private List<Map<String, Object>> formulas(String key) {
        List<Map<String, Object>> list = new ArrayList<>();
        JSONObject table = sheet(key).getJSONObject("data").getJSONObject("dataTable");
        table.forEach((r, cols) -> ((JSONObject) cols).forEach((c, cell) -> {
            String f = ((JSONObject) cell).getString("formula");
            if (f != null) {
                list.add(new LinkedHashMap<>(Map.of("r", Integer.valueOf(r), "c", Integer.valueOf(c), "f", f)));
            }
        }));
        return list;
    }

    /** The sheet of that index (its "index", else its position). */
    private JSONObject sheetAt(String key, int index) {
        List<Object> sheets = new ArrayList<>(workbooks.get(key).getJSONObject("sheets").values());
        return (JSONObject) sheets.stream().filter(s -> Integer.valueOf(index).equals(((JSONObject) s).getInteger("index")))
                .findFirst().orElse(sheets.get(index));
    }

    /** The values of ranges {si: {row, col, rowCount, colCount}}, a list of rows each. */
    private Map<String, List<List<Object>>> rangeValues(String key, Map<String, Map<String, Integer>> ranges) {
        Map<String, List<List<Object>>> values = new LinkedHashMap<>();
        ranges.forEach((si, range) -> {
            List<List<Object>> rows = new ArrayList<>();
            for (int r = range.get("row"); r < range.get("row") + range.get("rowCount"); r++) {
                List<Object> row = new ArrayList<>();
                for (int c = range.get("col"); c < range.get("col") + range.get("colCount"); c++) {
                    row.add(ExcelUtils.getCellValue(sheetAt(key, Integer.parseInt(si)), r, c));
                }
                rows.add(row);
            }
            values.put(si, rows);
        });
        return values;
    }

    private void post(String key, String event, SpreadPostDataInfo data) {
        view.<Spread>getControl(key).post(event, data);
    }

    private void callBack(String key, String method, Object data) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("invokeMethod", method);
        params.put("data", data);
        SpreadPostDataInfo info = new SpreadPostDataInfo();
        info.setInvokeParams(params);
        FormView.client(view, key, "posts invokePluginMethod " + method);
        post(key, "invokePluginMethod", info);
    }

    // ---- what a user does in the spreadsheet ----

    /** Types values into cells of the active sheet: [{"r":..,"c":..,"v":..}]. */
    public void editCells(String key, List<Map<String, Object>> values) {
        SpreadPostDataInfo info = new SpreadPostDataInfo();
        info.setSheetIndex(sheet(key).getIntValue("index"));
        for (Map<String, Object> v : values) {
            ExcelUtils.setCellValue(sheet(key), (Integer) v.get("r"), (Integer) v.get("c"), v.get("v"));
            info.getValues().add(new LinkedHashMap<>(v));
        }
        post(key, "updateCellValue", info);
    }

    /** Enters formulas into cells of the active sheet: [{"r":..,"c":..,"f":..}]. */
    public void editFormulas(String key, List<Map<String, Object>> formulas) {
        for (Map<String, Object> f : formulas) {
            ExcelUtils.cell(sheet(key), (Integer) f.get("r"), (Integer) f.get("c")).put("formula", f.get("f"));
        }
        SpreadPostDataInfo info = new SpreadPostDataInfo();
        info.setInvokeParams(new LinkedHashMap<>(Map.of("formulas", formulas)));
        post(key, "updateFormula", info);
    }

    /** Selects a range of the active sheet. */
    public void select(String key, int row, int col, int rowCount, int colCount) {
        Map<String, Integer> selection = Map.of("row", row, "col", col, "rowCount", rowCount, "colCount", colCount);
        viewStates.put(key, new HashMap<>(Map.of("selections", List.of(selection))));
        SpreadPostDataInfo info = new SpreadPostDataInfo();
        for (int i = 0; i < rowCount; i++) {
            info.getSelRows().add(row + i);
        }
        for (int i = 0; i < colCount; i++) {
            info.getSelCols().add(col + i);
        }
        post(key, "selectedSpread", info);
    }

    /** Posts a client request: an event of the control with its invoke params. */
    public void request(String key, String event, Map<String, Object> params) {
        SpreadPostDataInfo info = new SpreadPostDataInfo();
        info.setInvokeParams(new LinkedHashMap<>(params));
        post(key, event, info);
    }

    /** Delivers what the client was asked to post back, once the current request is done. */
    public void deliver() {
        while (!posts.isEmpty()) {
            posts.poll().run();
        }
    }
}
