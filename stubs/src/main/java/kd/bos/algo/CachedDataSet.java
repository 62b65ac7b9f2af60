/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the rows of a DataSet kept under a cache id until closed or timed out; Algo.getCacheDataSet finds
 * it again by that id.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CachedDataSet {

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta meta;
    private final List<Row> rows;
    private final long expiresAt;
    private boolean closed;

    CachedDataSet(RowMeta meta, List<Row> rows, CacheHint hint) {
        this.meta = meta;
        this.rows = rows;
        long timeout = hint == null ? 0 : hint.timeout();
        this.expiresAt = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        open();
        return rows.size();
    }

    /** Up to length rows from index start (0-based). */
    public List<Row> getList(int start, int length) {
        open();
        if (start < 0 || length < 0) {
            throw new AlgoException("bad range " + start + ", " + length);
        }
        int from = Math.min(start, rows.size());
        return new ArrayList<>(rows.subList(from, (int) Math.min((long) from + length, rows.size())));
    }

    /** A new DataSet of all cached rows (the flag is accepted as the project passes it). */
    public DataSet toDataSet(Algo algo, boolean flag) {
        open();
        return new MemoryDataSet(meta, rows);
    }

    public void close() {
        closed = true;
        Algo.release(cacheId);
    }

    boolean expired() {
        return System.currentTimeMillis() > expiresAt;
    }

    private void open() {
        if (closed) {
            throw new AlgoException("cached DataSet " + cacheId + " is closed");
        }
    }
}
