/* Stand-in for the platform's page cache, a map in memory. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> bigObjects = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }
}
