/*
 * Prefixes a template's named styles with its number so they stay distinct when sheets of several
 * templates share one style list, and rewrites the references to renamed styles.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * @description 填报任务应用服务
 */
public class FillTaskApplicationService {

    /**
     * 刷新表样的命名样式：各模板的工作表合并到填报任务的同一表样中，命名样式以“模板编码_”开头才不会重名。
     * 未以模板编码开头的命名样式改名，其他命名样式的父样式（parentName）及工作表单元格的样式引用随之修改
     */
    public static void refreshParentName(String rptTplNumber, JSONArray namedStyles, JSONObject sheet) {
        Map<String, String> renamed = new HashMap<>(16);
        for (Object item : namedStyles) {
            JSONObject namedStyle = (JSONObject) item;
            String name = namedStyle.getString("name");
            // Names that already start with the number are kept, so with number T01 a style named
            // title becomes T01_title while T01_head is untouched.
            if (name != null && !name.startsWith(rptTplNumber)) {
                renamed.put(name, rptTplNumber + "_" + name);
                namedStyle.put("name", rptTplNumber + "_" + name);
            }
        }
        // Parents are rewritten in a second pass, after every rename is known, so a style whose
        // parent appears later in the array is still updated.
        for (Object item : namedStyles) {
            refreshParent((JSONObject) item, renamed);
        }
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return;
        }
        dataTable.values().forEach(cols -> ((JSONObject) cols).values().forEach(cellJson -> {
            JSONObject cell = (JSONObject) cellJson;
            Object style = cell.get("style");
            // A string style names a named style; an object style is inline and only its
            // parentName can point at one.
            if (style instanceof String && renamed.containsKey(style)) {
                cell.put("style", renamed.get(style));
            } else if (style instanceof JSONObject) {
                refreshParent((JSONObject) style, renamed);
            }
        }));
    }

    private static void refreshParent(JSONObject style, Map<String, String> renamed) {
        String parentName = style.getString("parentName");
        if (renamed.containsKey(parentName)) {
            style.put("parentName", renamed.get(parentName));
        }
    }
}
