/*
 * Stand-in for the platform's distributed cache of one region: texts and maps of texts by key, kept
 * in memory until their timeout (seconds) when one is given.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    public synchronized void put(String key, String value) {
        values.put(key, value);
        expiries.remove(key);
    }

    public synchronized void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public synchronized void put(String key, Map<String, String> map) {
        values.put(key, new HashMap<>(map));
        expiries.remove(key);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        Object value = live(key);
        return (T) (value instanceof Map ? null : value);
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, String> getAll(String key) {
        Object value = live(key);
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<>();
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    private Object live(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }
}
