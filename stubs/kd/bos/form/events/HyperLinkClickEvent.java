/* Stand-in for the platform's click on a hyperlink cell of a list or entry grid: the field (and row) clicked. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    private int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** A click on a hyperlink cell of an entry grid's row. */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this(source, fieldName);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }
}
