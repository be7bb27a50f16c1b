/* Stand-in for the cadre app's service factory: one kept instance of any service class, as this app's own factory makes it. */
package kd.sdk.sihc.soecadm.business.servicehelper;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        return kd.sihc.soehrr.business.servicehelper.ServiceFactory.getService(serviceClass);
    }
}
