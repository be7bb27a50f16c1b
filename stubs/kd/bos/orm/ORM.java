/* Stand-in for the platform's ORM: ids for new objects of an entity. */
package kd.bos.orm;

import kd.bos.id.ID;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }
}
