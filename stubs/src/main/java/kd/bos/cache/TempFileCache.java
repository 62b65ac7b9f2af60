/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps saved files in memory until their timeout; the URL names the file as its last part.
 */
public final class TempFileCache {

    private record Entry(byte[] bytes, long expiresAt) {
    }

    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Reads the stream to its end and keeps the bytes for timeout seconds. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            String url = "tempfile/" + UUID.randomUUID() + "/" + name;
            files.put(url, new Entry(in.readAllBytes(), System.currentTimeMillis() + timeout * 1000L));
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes saved under url; null when unknown or expired. For the example and tests. */
    public InputStream getInputStream(String url) {
        Entry entry = url == null ? null : files.get(url);
        if (entry == null || entry.expiresAt() < System.currentTimeMillis()) {
            return null;
        }
        return new ByteArrayInputStream(entry.bytes());
    }
}
