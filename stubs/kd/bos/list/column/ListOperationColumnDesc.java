/* Stand-in for the platform's operation column of a list: its items are packaged per row. */
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
