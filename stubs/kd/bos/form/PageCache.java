/* Stand-in for the platform's page cache, a map in memory. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Big objects are kept beside the other values. */
    public String getBigObject(String key) {
        return values.get(key);
    }

    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(values);
    }
}
