package kd.sdk.sihc.soehrr.business.spread.helper;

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
        return JSON.parseObject(GzipTools.uncompressJson(compressJson), Feature.OrderedField);
    }
}
