/* Stand-in for the platform's column of a list: the field it shows. */
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}
