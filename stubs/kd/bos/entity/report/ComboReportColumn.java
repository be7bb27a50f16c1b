/* Stand-in for the platform's combo report column: its items and how they show. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {

    private int comboShowStyle;
    private List<ValueMapItem> comboItems;

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String toString() {
        return super.toString() + " items " + comboItems + " style " + comboShowStyle;
    }
}
