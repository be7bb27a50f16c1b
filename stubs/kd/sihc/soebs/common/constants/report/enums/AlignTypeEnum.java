/* Stand-in for the sibling roster app's column alignments: the plan's aligntype value and the style it gives. */
package kd.sihc.soebs.common.constants.report.enums;

import java.util.HashMap;
import java.util.Map;

public enum AlignTypeEnum {
    LEFT("0", "left"), CENTER("1", "center"), RIGHT("2", "right");

    public static final Map<String, AlignTypeEnum> TYPE_CACHE = new HashMap<>();

    static {
        for (AlignTypeEnum type : values()) {
            TYPE_CACHE.put(type.value, type);
        }
    }

    private final String value;
    private final String style;

    AlignTypeEnum(String value, String style) {
        this.value = value;
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
}
