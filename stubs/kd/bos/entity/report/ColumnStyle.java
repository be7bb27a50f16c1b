/* Stand-in for the platform's report column style: its text alignment. */
package kd.bos.entity.report;

public class ColumnStyle {

    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public String toString() {
        return "align " + textAlign;
    }
}
