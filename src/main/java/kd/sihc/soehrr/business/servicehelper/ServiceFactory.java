/*
 * Keeps one lazily created instance per class in a concurrent map, so repeated getService calls
 * with the same class return the same object.
 */
package kd.sihc.soehrr.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description 服务工厂：按类创建并保留服务的唯一实例
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    /**
     * 取服务实例（首次以无参构造创建）
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        // computeIfAbsent creates at most one instance per key; if the constructor fails, nothing
        // is stored and the IllegalStateException reaches the caller.
        return (T) SERVICES.computeIfAbsent(serviceClass, cls -> {
            try {
                return cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + cls.getName(), e);
            }
        });
    }
}
