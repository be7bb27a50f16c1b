/* Stand-in for the platform's type of an entity or entry: its table and primary key. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getAlias();

    IDataEntityProperty getPrimaryKey();
}
