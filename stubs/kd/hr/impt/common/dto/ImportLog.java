/* Stand-in for the HR import's log: the messages written against rows of the file; such rows are not imported. */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLog {

    private final Map<Integer, List<String>> rowLogs = new LinkedHashMap<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        for (int row = startIndex; row <= endIndex; row++) {
            rowLogs.computeIfAbsent(row, r -> new ArrayList<>()).add(sheetName + " row " + row + ": " + message);
        }
    }

    public Map<Integer, List<String>> getRowLogs() {
        return rowLogs;
    }
}
