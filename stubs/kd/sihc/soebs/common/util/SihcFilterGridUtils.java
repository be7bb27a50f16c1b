/* Stand-in for the sibling roster app's filter grid helpers: a filter condition as text and back. */
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class SihcFilterGridUtils {

    public static String convertFilterConditionToString(FilterCondition condition) {
        return SerializationUtils.toJsonString(condition);
    }

    public static FilterCondition convertStringToFilterCondition(String text) {
        return SerializationUtils.fromJsonString(text, FilterCondition.class);
    }
}
