/* Stand-in for the platform's tree entry grid: rows hang under the row their "pid" names; the client expands or collapses them. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        client("setCollapse " + collapse);
    }
}
