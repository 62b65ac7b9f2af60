/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the entry point that makes DataSetBuilders, and the registry of cached DataSets by cache id.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHES = new ConcurrentHashMap<>();

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The cached DataSet of that id; an unknown, closed or expired id is refused. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHES.get(cacheId);
        if (cached != null && cached.expired()) {
            CACHES.remove(cacheId);
            cached = null;
        }
        if (cached == null) {
            throw new AlgoException("no cached DataSet with id " + cacheId);
        }
        return cached;
    }

    static void register(CachedDataSet cached) {
        CACHES.put(cached.getCacheId(), cached);
    }

    static void release(String cacheId) {
        CACHES.remove(cacheId);
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
