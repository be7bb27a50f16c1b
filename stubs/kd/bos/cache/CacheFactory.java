/*
 * Stand-in for the platform's cache factory: distributed caches are maps in this process, one per
 * region (one common region when none is named); the temporary file cache keeps files in a folder
 * of this machine.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("");
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** A run starts with empty distributed caches. */
    public synchronized void clear() {
        regions.clear();
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
