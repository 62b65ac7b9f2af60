/*
 * Registers cached result data sets under a request id, so that a form plug-in can find the data
 * set its query cached. An entry lives one hour, like the cached data sets it points to, unless it
 * is removed first.
 */
package kd.mmc.mps.common.plan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MpsPlanCacheManager {

    private static final long TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1);

    private record Entry(String value, long expiresAt) {
    }

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private MpsPlanCacheManager() {
    }

    public static void put(String key, String value) {
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + TIMEOUT_MILLIS));
    }

    /**
     * @return the value put under key; null when absent or expired
     */
    public static String get(String key) {
        Entry entry = key == null ? null : CACHE.get(key);
        if (entry != null && entry.expiresAt() < System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            entry = null;
        }
        return entry == null ? null : entry.value();
    }

    public static void remove(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }
}
