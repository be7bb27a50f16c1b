/*
 * Strips annotation data from a spreadsheet workbook held as fastjson JSON, editing the given
 * object in place. Both methods walk every entry under "sheets", so the workbook must contain that
 * key.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSONObject;

/**
 * @description 工作簿批注处理：从流程打开填报任务时去掉单元格标记（tag）与工作表批注（comments）
 */
public class AnnotationHelper {

    /**
     * 去掉各工作表单元格的标记
     */
    public static void deleteMark(JSONObject workbook) {
        workbook.getJSONObject("sheets").values().forEach(sheet -> {
            // Sheets without a data or dataTable object are skipped. The table is read as row
            // objects whose values are cell objects, and "tag" is removed from each cell.
            JSONObject data = ((JSONObject) sheet).getJSONObject("data");
            JSONObject table = data == null ? null : data.getJSONObject("dataTable");
            if (table != null) {
                table.values().forEach(row -> ((JSONObject) row).values().forEach(cell -> ((JSONObject) cell).remove("tag")));
            }
        });
    }

    /**
     * 去掉各工作表的批注
     */
    public static void deleteDataClassComment(JSONObject workbook) {
        // The whole "comments" object is removed from each sheet, whatever it contains.
        workbook.getJSONObject("sheets").values().forEach(sheet -> ((JSONObject) sheet).remove("comments"));
    }
}
