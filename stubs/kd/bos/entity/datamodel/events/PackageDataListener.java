/* Stand-in for the platform's listener of the cells an entry grid packages for its client. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
