/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
