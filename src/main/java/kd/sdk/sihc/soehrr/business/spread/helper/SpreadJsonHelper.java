/*
 * Reads a gzip-compressed spread JSON into a fastjson object and lists its sheet names in workbook
 * order.
 */
package kd.sdk.sihc.soehrr.business.spread.helper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * @description 报表控件表样JSON工具
 */
public class SpreadJsonHelper {

    /**
     * 解压表样JSON（保持键的顺序）
     */
    public static JSONObject getSpreadJsonByUncompress(String compressJson) {
        // OrderedField keeps keys in document order, which also gives getSheetNameList a fixed
        // order for sheets with equal index.
        return JSON.parseObject(GzipTools.uncompressJson(compressJson), Feature.OrderedField);
    }

    /**
     * 工作簿的工作表名称，按工作表顺序（index）
     */
    public static List<String> getSheetNameList(JSONObject spreadJson) {
        // The JSON must have a sheets object whose keys are sheet names and whose values hold an
        // index; a missing index counts as 0, e.g. {B:{index:1}, A:{index:0}} yields [A, B].
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        return sheets.keySet().stream().sorted(Comparator.comparingInt(name -> sheets.getJSONObject(name).getIntValue("index")))
                .collect(Collectors.toList());
    }
}
