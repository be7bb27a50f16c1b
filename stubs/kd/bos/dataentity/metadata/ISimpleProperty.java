/* Stand-in for the platform's simple (one column) property. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    boolean isEncrypt();
}
