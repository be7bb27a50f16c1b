/* Stand-in for the platform's property of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** Its column; null for a property with none. */
    default String getAlias() {
        return null;
    }

    default boolean isDbIgnore() {
        return false;
    }

    /** The group of columns kept in a table of their own; null for the entity's table. */
    default String getTableGroup() {
        return null;
    }
}
