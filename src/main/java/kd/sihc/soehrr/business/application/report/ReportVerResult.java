/*
 * Collects the rule checks that failed during online report validation; each check is one ordered
 * map of cell, level, sheet and error text, added through addError and read back through
 * getErrors.
 */
package kd.sihc.soehrr.business.application.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 在线校验结果：未通过的校验规则，各含 cell（行:列）、level（校验级别）、sheet（工作表）、error（校验公式）
 */
public class ReportVerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled only by addError and never cleared, so one instance gathers every failure of a
     * validation run.
     */
    private final List<Map<String, String>> errors = new ArrayList<>();

    public List<Map<String, String>> getErrors() {
        // Returns the live list, so callers see later additions and their changes land in this
        // result.
        return errors;
    }

    public void addError(String cell, String level, String sheet, String error) {
        // The LinkedHashMap keeps the keys in the order cell, level, sheet, error, so readers that
        // iterate the map get the columns in that order.
        Map<String, String> record = new LinkedHashMap<>(4);
        record.put("cell", cell);
        record.put("level", level);
        record.put("sheet", sheet);
        record.put("error", error);
        errors.add(record);
    }
}
