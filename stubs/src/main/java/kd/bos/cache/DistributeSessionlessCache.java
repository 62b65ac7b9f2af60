/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache region shared across sessions: string values by key. */
public class DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
