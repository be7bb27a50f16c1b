/*
 * Command for getRangeValues with one map argument. The map holds the fixed callback
 * GET_COMPRESS_RANGE_JSON under the INVOKEMETHOD key. Under ranges it maps each sheet index,
 * written as a string, to the range map that SpreadCommandHelper builds from that sheet's
 * selector.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;

/**
 * @description 获取各工作表（键为工作表序号）区域的值，客户端以 GET_COMPRESS_RANGE_JSON 回调返回压缩的
 * {"工作表序号": [[单元格值...]...]}
 */
public class GetRangeValuesCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, SpreadSelector> ranges;

    public GetRangeValuesCommand(Map<Integer, SpreadSelector> ranges) {
        this.ranges = ranges;
    }

    @Override
    protected String getMethodName() {
        return "getRangeValues";
    }

    @Override
    protected Object[] getArgs() {
        // A LinkedHashMap keeps the callback entry ahead of ranges when the map is serialized.
        Map<String, Object> args = new LinkedHashMap<>();
        args.put(SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD.k(), CallBackEnum.GET_COMPRESS_RANGE_JSON.getM());
        Map<String, Object> rangeMaps = new LinkedHashMap<>();
        // Sheet indexes become String keys in the order the given map iterates; e.g. {0: selector}
        // yields ranges {"0": rangeMap}.
        ranges.forEach((sheetIndex, selector) -> rangeMaps.put(String.valueOf(sheetIndex), SpreadCommandHelper.getRangeMap(selector)));
        args.put("ranges", rangeMaps);
        return new Object[]{args};
    }
}
