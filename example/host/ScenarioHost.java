/*
 * The host's part: reads a scenario (the current user, the rows to put into the store, the form to
 * open and the steps a user takes), drives them through the stand-in platform and prints what the
 * form showed, its model and the store rows that changed.
 */
package host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.ClientProxy;
import kd.bos.stub.DataStore;
import kd.bos.stub.ListView;
import kd.bos.stub.FormView;
import kd.bos.stub.Permissions;

public final class ScenarioHost {

    static {
        // dates printed as text
        JSON.DEFAULT_GENERATE_FEATURE |= SerializerFeature.WriteDateUseDateFormat.getMask();
    }

    private ScenarioHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ScenarioHost <scenario.json>");
            System.exit(2);
        }
        run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), System.out);
    }

    /** Runs a scenario and returns the form it opened. */
    public static FormView run(String scenarioJson, PrintStream out) {
        JSONObject scenario = JSON.parseObject(scenarioJson);
        DataStore.clear();
        Permissions.reset();
        FormView.LOG.clear();
        JSONObject user = scenario.getJSONObject("user");
        RequestContext.get().setCurrUserId(user == null ? 1L : user.getLongValue("id"));
        if (user != null && user.containsKey("dims")) {
            Map<String, Set<String>> dims = new HashMap<>();
            user.getJSONObject("dims").forEach((k, v) -> dims.put(k, new HashSet<>(((JSONArray) v).toJavaList(String.class))));
            Permissions.restrict(dims);
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> plain = (Map<String, Object>) plain(row);
                    DataStore.putRow(entity, plain);
                }
            }
        }
        Map<String, Map<Long, String>> before = DataStore.snapshot();
        JSONObject open = scenario.getJSONObject("open");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(open.getString("form"));
        parameter.setAppId(open.getString("app"));
        parameter.setStatus(OperationStatus.valueOf(open.getString("status") == null ? "ADDNEW" : open.getString("status")));
        parameter.setPkId(plain(open.get("pk")));
        if (open.getJSONObject("params") != null) {
            open.getJSONObject("params").forEach((k, v) -> parameter.setCustomParam(k, plain(v)));
        }
        List<String> plugins = open.getJSONArray("plugins") == null ? List.of() : open.getJSONArray("plugins").toJavaList(String.class);
        out.println("> open " + open);
        FormView view;
        if (open.getBooleanValue("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(open.getString("form"));
            list.setAppId(open.getString("app"));
            parameter.getCustomParams().forEach(list::setCustomParam);
            view = ListView.open(list, plugins, null);
        } else {
            view = FormView.open(parameter, plugins, null, open.getBooleanValue("copy"));
        }
        view.client().deliver();
        flush(out);
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step);
            step(view, step);
            view.client().deliver();
            flush(out);
        }
        out.println("model: " + brief(JSON.toJSONString(DataStore.toRow(view.getModel().getDataEntity()))));
        Map<String, Map<Long, String>> after = DataStore.snapshot();
        out.println("store rows changed:");
        after.forEach((entity, rows) -> rows.forEach((id, row) -> {
            String old = before.getOrDefault(entity, Map.of()).get(id);
            if (!row.equals(old)) {
                out.println("  " + (old == null ? "+ " : "~ ") + entity + " " + brief(row));
            }
        }));
        before.forEach((entity, rows) -> rows.keySet().stream().filter(id -> !after.getOrDefault(entity, Map.of()).containsKey(id))
                .forEach(id -> out.println("  - " + entity + " " + id)));
        return view;
    }

    private static void step(FormView view, JSONObject step) {
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            String entry = view.getModel().getDataEntity().getDataEntityType().entryOf(step.getString("set"));
            if (entry != null && row >= 0) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
            view.getModel().setValue(step.getString("set"), plain(step.get("value")), row);
        } else if (step.containsKey("newRows")) {
            view.getModel().batchCreateNewEntryRow(step.getString("newRows"), step.getIntValue("count"));
        } else if (step.containsKey("select")) {
            view.selectRows(step.getString("select"), step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
        } else if (step.containsKey("f7")) {
            view.openF7(step.getString("f7"), row);
        } else if (step.containsKey("pick")) {
            view.pick(step.getJSONArray("pick").toJavaList(Long.class));
        } else if (step.containsKey("toolbar")) {
            view.clickToolbarItem(step.getString("toolbar"), step.getString("op"));
        } else if (step.containsKey("link")) {
            ((ListView) view).clickLink(step.getString("link"), step.getLong("row"));
        } else if (step.containsKey("selectList")) {
            ((ListView) view).select(step.getJSONArray("selectList").toJavaList(Long.class));
        } else if (step.containsKey("userClose")) {
            view.userClose();
        } else if (step.containsKey("spread")) {
            spread(view, step);
        } else if (step.containsKey("op")) {
            view.invokeOperation(step.getString("op"));
        } else if (step.containsKey("confirm")) {
            view.answer(step.getString("confirm"));
        } else if (step.containsKey("click") && step.containsKey("item")) {
            view.clickItem(step.getString("click"), step.getString("item"));
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("grid")) {
            view.postFilter(step.getString("grid"), step.getJSONObject("value").toJavaObject(FilterCondition.class));
        } else if (step.containsKey("close")) {
            FormView child = null;
            for (FormView shown : view.shown) {
                if (!shown.closed && shown.getEntityId().equals(step.getString("close"))) {
                    child = shown;
                }
            }
            if (child == null) {
                throw new IllegalStateException("no open form " + step.getString("close"));
            }
            view.closeChild(child, plain(step.get("data")));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** What a user does in a spreadsheet control (default key spreadap): edit, formula, select, callback, ask, lookup. */
    @SuppressWarnings("unchecked")
    private static void spread(FormView view, JSONObject step) {
        String key = step.containsKey("key") ? step.getString("key") : "spreadap";
        ClientProxy client = view.client();
        switch (step.getString("spread")) {
            case "edit":
                client.editCells(key, (List<Map<String, Object>>) (List<?>) step.getJSONArray("values"));
                break;
            case "formula":
                client.editFormulas(key, (List<Map<String, Object>>) (List<?>) step.getJSONArray("formulas"));
                break;
            case "select":
                client.select(key, step.getIntValue("row"), step.getIntValue("col"),
                        step.getIntValue("rowCount"), step.getIntValue("colCount"));
                break;
            case "callback":
                client.request(key, "invokePluginMethod", params("invokeMethod", step.getString("method"), "data", step.get("data")));
                break;
            case "ask":
                client.request(key, "askExecute", params("method", step.getString("method"), "data", step.get("data")));
                break;
            case "lookup":
                client.request(key, "getLookupData", params("r", step.getIntValue("r"), "c", step.getIntValue("c"),
                        "lookupInfo", step.getJSONObject("info")));
                break;
            default:
                throw new IllegalArgumentException("unknown spread step " + step);
        }
    }

    /** Compressed workbooks (long Base64 texts) shown by their length only. */
    private static String brief(String json) {
        return json.replaceAll("\"([A-Za-z0-9+/=]{80,})\"", "\"<compressed>\"");
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static void flush(PrintStream out) {
        FormView.LOG.forEach(line -> out.println("  " + line));
        FormView.LOG.clear();
    }

    /** JSON values as plain Java ones, whole numbers as Long. */
    static Object plain(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, x) -> map.put(k, plain(x)));
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(x -> list.add(plain(x)));
            return list;
        }
        return v;
    }
}
