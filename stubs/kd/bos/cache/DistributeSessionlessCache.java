/* Stand-in for the platform's distributed sessionless cache: texts and maps of texts by key, in memory. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void put(String key, Map<String, String> map) {
        values.put(key, new HashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object value = values.get(key);
        return (T) (value instanceof Map ? null : value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Object value = values.get(key);
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<>();
    }

    public void remove(String key) {
        values.remove(key);
    }
}
