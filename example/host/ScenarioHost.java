/*
 * The host's part: reads a scenario (the current user, the rows to put into the store, the form to
 * open and the steps a user takes), drives them through the stand-in platform and prints what the
 * form showed, its model and the store rows that changed.
 */
package host;

import java.io.IOException;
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
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.ClientProxy;
import kd.bos.stub.DataStore;
import kd.bos.stub.EntryExport;
import kd.bos.stub.ImportExport;
import kd.bos.stub.ListView;
import kd.bos.stub.FormView;
import kd.bos.stub.Permissions;
import kd.bos.stub.ReportView;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

public final class ScenarioHost {

    static {
        // dates printed as text
        JSON.DEFAULT_GENERATE_FEATURE |= SerializerFeature.WriteDateUseDateFormat.getMask();
    }

    /**
     * Only static members; the private constructor stops instances.
     */
    private ScenarioHost() {
    }

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the scenario path, is accepted. Any other count prints usage and
        // exits with status 2; otherwise the file is read as UTF-8 and the run prints to standard
        // output.
        if (args.length != 1) {
            System.err.println("usage: ScenarioHost <scenario.json>");
            System.exit(2);
        }
        run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), System.out);
    }

    /** Runs a scenario and returns the form it opened. */
    public static FormView run(String scenarioJson, PrintStream out) {
        JSONObject scenario = JSON.parseObject(scenarioJson);
        // Store rows, the common cache, permission limits and the form log are static and outlive
        // a run, so they are cleared first. Without this, a second run in the same JVM would see
        // the previous run's rows and log lines.
        DataStore.clear();
        CacheFactory.getCommonCacheFactory().clear();
        Permissions.reset();
        FormView.LOG.clear();
        JSONObject user = scenario.getJSONObject("user");
        // With no user object the user id is 1; a user object without an id gets 0, since
        // getLongValue turns a missing value into 0.
        RequestContext.get().setCurrUserId(user == null ? 1L : user.getLongValue("id"));
        // dims maps each dimension name to its allowed values, e.g. {"d": ["a","b"]} becomes d ->
        // {a, b}. Each value must be a JSON array, or the cast throws ClassCastException.
        if (user != null && user.containsKey("dims")) {
            Map<String, Set<String>> dims = new HashMap<>();
            user.getJSONObject("dims").forEach((k, v) -> dims.put(k, new HashSet<>(((JSONArray) v).toJavaList(String.class))));
            Permissions.restrict(dims);
        }
        if (user != null && user.containsKey("denied")) {
            Permissions.deny(new HashSet<>(user.getJSONArray("denied").toJavaList(String.class)));
        }
        // Rows go through plain first, so whole numbers are stored as Long; e.g. {"id": 5} is put
        // with id 5L.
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
        // The snapshot is taken after seeding, so seeded rows never appear in the change report.
        // Only writes made by the form and the steps do.
        Map<String, Map<Long, String>> before = DataStore.snapshot();
        // open is required: without it the next lines throw NullPointerException.
        JSONObject open = scenario.getJSONObject("open");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(open.getString("form"));
        parameter.setAppId(open.getString("app"));
        // Status defaults to ADDNEW. Any other text must be an OperationStatus constant name, or
        // valueOf throws IllegalArgumentException.
        parameter.setStatus(OperationStatus.valueOf(open.getString("status") == null ? "ADDNEW" : open.getString("status")));
        parameter.setPkId(plain(open.get("pk")));
        // Each custom param goes through param, so serialized entries arrive as gzip bytes; the
        // list branch copies these same converted values.
        if (open.getJSONObject("params") != null) {
            open.getJSONObject("params").forEach((k, v) -> parameter.setCustomParam(k, param(v)));
        }
        List<String> plugins = open.getJSONArray("plugins") == null ? List.of() : open.getJSONArray("plugins").toJavaList(String.class);
        out.println("> open " + open);
        FormView view;
        // In the list branch the list form is always bos_list and the scenario's form becomes the
        // bill form; status, pk and copy are not used there.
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
        // deliver pushes what the form queued for the client, then flush prints and clears the
        // log, so the lines after each echoed step belong to that step alone.
        view.client().deliver();
        flush(out);
        JSONArray steps = scenario.getJSONArray("steps");
        // steps is optional; the null test in the condition ends the loop at once when it is
        // missing.
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step);
            FormView in = step(view, step);
            view.client().deliver();
            flush(out);
            // This is an identity comparison. When the step ran in a form reached through "in",
            // that form's model is printed too, after its log lines.
            if (in != view) {
                out.println("  " + in.getEntityId() + " model: " + brief(JSON.toJSONString(DataStore.toRow(in.getModel().getDataEntity()))));
            }
        }
        out.println("model: " + brief(JSON.toJSONString(DataStore.toRow(view.getModel().getDataEntity()))));
        Map<String, Map<Long, String>> after = DataStore.snapshot();
        out.println("store rows changed:");
        // Rows are compared as the serialized strings from the two snapshots. A new id prints "+",
        // a different string prints "~", and an id gone from the second snapshot prints "-" with
        // only its id. E.g. before {7:"a"} and after {7:"b", 8:"c"} prints ~ for 7 and + for 8.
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

    /** Runs a step on the view, or on the form that its "in" names (a path of container keys and form ids); returns that form. */
    @SuppressWarnings("unchecked")
    private static FormView step(FormView top, JSONObject step) {
        FormView view = top;
        // in is a /-separated path resolved one key at a time from the top view; e.g. "a/b" finds
        // a under the top form, then b under that. Without in, the step runs on the top view.
        for (String key : step.containsKey("in") ? step.getString("in").split("/") : new String[0]) {
            view = shownIn(view, key);
        }
        // Without row the value is -1, and set then leaves the entry's current row alone.
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        // Keys are tested in this order and the first one present decides. So a toolbar step that
        // also carries op is a toolbar click, not an operation, and click with item wins over
        // plain click.
        if (step.containsKey("rowClick")) {
            view.clickRow(step.getString("rowClick"), row);
        } else if (step.containsKey("tab")) {
            view.selectTab(step.getString("tab"), step.getString("page"));
        } else if (step.containsKey("set")) {
            // entryOf gives the entry holding the field, or null. For an entry field with a row,
            // that row is made current before setValue, so code reacting to the change sees the
            // edited row as current.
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
        } else if (step.containsKey("link") && view instanceof ListView) {
            ((ListView) view).clickLink(step.getString("link"), step.getLong("row"));
        } else if (step.containsKey("link")) {
            view.clickCellLink(step.getString("link"), row);
        } else if (step.containsKey("upload")) {
            view.<AttachmentPanel>getControl(step.getString("upload")).upload((List<Map<String, Object>>) (List<?>) step.getJSONArray("files"));
        } else if (step.containsKey("exportEntry")) {
            try {
                // Checked failures are rethrown unchecked, so step needs no throws clause.
                EntryExport.export(view, step.getString("exportEntry"));
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (step.containsKey("selectList")) {
            ((ListView) view).select(step.getJSONArray("selectList").toJavaList(Long.class));
        } else if (step.containsKey("userClose")) {
            view.userClose();
        } else if (step.containsKey("change")) {
            JSONObject change = step.getJSONObject("change");
            // change writes rows straight into the store through mergeRow, outside any form, after
            // plain turns whole numbers into Long.
            change.keySet().forEach(entity -> change.getJSONArray(entity).forEach(r -> {
                Map<String, Object> plain = (Map<String, Object>) plain(r);
                DataStore.mergeRow(entity, plain);
            }));
        } else if (step.containsKey("query")) {
            ((ReportView) view).query();
        } else if (step.containsKey("deny")) {
            Permissions.deny(new HashSet<>(step.getJSONArray("deny").toJavaList(String.class)));
        } else if (step.containsKey("import")) {
            List<List<Object>> rows = new ArrayList<>();
            step.getJSONArray("import").forEach(r -> rows.add(new ArrayList<>((JSONArray) r)));
            // The first row is the header and is inserted again at index 1; e.g. [[a,b],[1,2]]
            // becomes [a,b],[a,b],[1,2]. An empty import list makes get(0) throw
            // IndexOutOfBoundsException.
            rows.add(1, rows.get(0));
            ImportExport.importFile((ListView) view, ImportExport.writeXlsx("import-" + view.getPageId(), rows));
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
            // Only forms shown directly by this view are searched, and the loop does not stop
            // early, so of several open forms with that id the last one shown is closed.
            for (FormView shown : view.shown) {
                if (!shown.closed && shown.getEntityId().equals(step.getString("close"))) {
                    child = shown;
                }
            }
            if (child == null) {
                throw new IllegalStateException("no open form " + step.getString("close"));
            }
            Object data = plain(step.get("data"));
            // When data carries an inner data map, that map is replaced by a store object of the
            // child's entity before the parent receives it.
            if (data instanceof Map && ((Map<String, Object>) data).get("data") instanceof Map) {
                ((Map<String, Object>) data).put("data", DataStore.toObject(child.getEntityId(),
                        (Map<String, Object>) ((Map<String, Object>) data).get("data")));
            }
            view.closeChild(child, data);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        return view;
    }

    /** The form shown in a container of the view, or else the open form of that id it (or a form it shows) showed last. */
    private static FormView shownIn(FormView view, String key) {
        // A container key wins over a form id of the same name.
        FormView found = view.containers.containsKey(key) ? view.containers.get(key) : shownForm(view, key);
        if (found == null) {
            throw new IllegalStateException("no form shown in " + key);
        }
        return found;
    }

    /** The open form of that id shown last by the form, or by a form it shows (a page in its own tab stays open when its opener closes). */
    public static FormView shownForm(FormView view, String formId) {
        FormView found = null;
        for (FormView shown : view.shown) {
            FormView inner = shownForm(shown, formId);
            // A match inside a shown form beats the shown form itself, later entries beat earlier
            // ones, and closed forms are still searched inside. E.g. if closed A showed an open B
            // with the id, B is returned.
            found = inner != null ? inner : !shown.closed && formId.equals(shown.getEntityId()) ? shown : found;
        }
        return found;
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
                Map<String, Object> callback = params("invokeMethod", step.getString("method"), "data", step.get("data"));
                // r and c are added only when r is present; a missing c then becomes 0 through
                // getIntValue.
                if (step.containsKey("r")) {
                    // a click on a link cell posts the cell
                    callback.putAll(params("r", step.getIntValue("r"), "c", step.getIntValue("c")));
                }
                client.request(key, "invokePluginMethod", callback);
                break;
            case "ask":
                // Object data is copied into a LinkedHashMap; any other value, null included, is
                // passed as is.
                Object data = step.get("data") instanceof Map ? new LinkedHashMap<>(step.getJSONObject("data")) : step.get("data");
                client.request(key, "askExecute", params("method", step.getString("method"), "data", data));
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
        // Any quoted run of 80 or more characters from A-Z, a-z, 0-9, +, / and = becomes the fixed
        // text "<compressed>". Shorter strings, or ones with other characters, are left as they
        // are.
        return json.replaceAll("\"([A-Za-z0-9+/=]{80,})\"", "\"<compressed>\"");
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException; insertion order is kept for printing.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static void flush(PrintStream out) {
        // Each log line is printed indented by two spaces, then the log is emptied, so the next
        // flush prints only new lines.
        FormView.LOG.forEach(line -> out.println("  " + line));
        FormView.LOG.clear();
    }

    /**
     * A custom param; {"serialized": [n, ..]} or {"serialized": dtoClass, "entity": e, "id": n} is handed
     * on as the platform's callers do: an int array, or the DTO of a stored row, gzip-serialized.
     */
    private static Object param(Object v) {
        // Anything that is not an object with a serialized key is passed on through plain.
        if (!(v instanceof JSONObject) || !((JSONObject) v).containsKey("serialized")) {
            return plain(v);
        }
        JSONObject p = (JSONObject) v;
        if (p.get("serialized") instanceof JSONArray) {
            return GzipTools.toByteSerialized(p.getJSONArray("serialized").stream().mapToInt(n -> ((Number) n).intValue()).toArray());
        }
        try {
            // The named class needs a public constructor taking DynamicObject, which receives the
            // row loaded from the store by entity and id. A missing class or constructor becomes
            // IllegalArgumentException.
            return GzipTools.toByteSerialized(Class.forName(p.getString("serialized")).getConstructor(DynamicObject.class)
                    .newInstance(DataStore.load(p.getString("entity"), p.getLong("id"))));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot serialize " + v, e);
        }
    }

    /** JSON values as plain Java ones, whole numbers as Long. */
    static Object plain(Object v) {
        // Only Integer is widened to Long; other numbers stay as they are, and objects and arrays
        // are rebuilt recursively. E.g. {"n":3,"xs":[1,"a"]} becomes {n=3L, xs=[1L, a]}.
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
