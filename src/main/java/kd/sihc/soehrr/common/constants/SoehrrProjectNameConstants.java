package kd.sihc.soehrr.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * @description 项目常量
 */
public interface SoehrrProjectNameConstants {

    /**
     * 需选中数据才能执行的列表操作
     */
    List<String> LIST_OP = Collections.unmodifiableList(Arrays.asList("submit", "unsubmit", "audit", "unaudit", "delete"));
}
