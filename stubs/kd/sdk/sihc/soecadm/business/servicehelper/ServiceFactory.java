/* Stand-in for the cadre app's service factory: one kept instance of any service class, as the sibling app's factory makes it. */
package kd.sdk.sihc.soecadm.business.servicehelper;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(serviceClass));
    }
}
