/* Stand-in for the platform's application cache: one map in memory per region. */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public final class AppCache implements IAppCache {

    private static final Map<String, AppCache> REGIONS = new HashMap<>();
    /**
     * Kept in this process only; the platform's cache is distributed.
     */
    private final Map<String, Object> values = new HashMap<>();

    private AppCache() {
    }

    public static synchronized IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new AppCache());
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
