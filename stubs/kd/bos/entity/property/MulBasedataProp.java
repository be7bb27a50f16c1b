/*
 * Stand-in for the platform's multi-basedata property, whose items are rows of a link table. The
 * stand-in store keeps a multi-basedata value as a list of ids in its own row, so no entity type
 * of the stand-in has one.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public abstract class MulBasedataProp extends DynamicCollectionProperty {
}
