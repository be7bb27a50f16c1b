/* Stand-in for the platform's data a spreadsheet client posts: invoke params, selection, cell values. */
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    private LinkedHashMap<String, Object> invokeParams;
    private int sheetIndex;
    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public List<Integer> getSelRows() {
        return selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

}
