/* Stand-in for the platform's operation column of a list: its items are packaged per row. */
package kd.bos.list.column;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {

    public ListOperationColumnDesc() {
        super("operationcolumn");
    }
}
