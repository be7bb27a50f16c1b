/* Stand-in for the platform's property of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
