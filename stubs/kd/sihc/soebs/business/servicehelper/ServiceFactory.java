/* Stand-in for the sibling app's service factory: one kept instance of any service class, as this app's own factory makes it. */
package kd.sihc.soebs.business.servicehelper;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        return kd.sihc.soehrr.business.servicehelper.ServiceFactory.getService(serviceClass);
    }
}
