/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * a join being set up. on(..) adds key pairs (equal values; null never matches), select(..) picks
 * the result fields (one list looked up left then right, or a left and a right list), and finish()
 * gives the rows: left order, then right order among a left row's matches. on and select change
 * this join and return it.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * finish() hashes the right rows by their on-key values, normalized by MemoryDataSet.key so that 1
 * and 1.00 match, and skips right rows whose key has a null. Each left row then looks up its
 * matches, and LEFT puts in one null right row when there are none. A null type means INNER. In a
 * one-list select, a name that both sides have comes from the left. Without select, the result is
 * all left fields, then the right fields whose names the left lacks.
 */
public class JoinDataSet {

    private final RowMeta leftMeta;
    private final List<Row> left;
    private final RowMeta rightMeta;
    private final List<Row> right;
    private final JoinType type;
    private final List<int[]> on = new ArrayList<>();
    private String[] fields;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(RowMeta leftMeta, List<Row> left, RowMeta rightMeta, List<Row> right, JoinType type) {
        this.leftMeta = leftMeta;
        this.left = left;
        this.rightMeta = rightMeta;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[] {leftMeta.getFieldIndex(leftField), rightMeta.getFieldIndex(rightField)});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields.clone();
        this.leftFields = null;
        this.rightFields = null;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.fields = null;
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        if (on.isEmpty()) {
            throw new AlgoException("a join needs at least one on(left, right) pair");
        }
        // each picked column: {side (0 left, 1 right), index}
        List<int[]> picks = new ArrayList<>();
        List<Field> out = new ArrayList<>();
        if (fields != null) {
            for (String f : fields) {
                boolean inLeft = leftMeta.hasField(f);
                if (!inLeft && !rightMeta.hasField(f)) {
                    throw new AlgoException("no field '" + f + "' on either side of the join");
                }
                RowMeta m = inLeft ? leftMeta : rightMeta;
                picks.add(new int[] {inLeft ? 0 : 1, m.getFieldIndex(f)});
                out.add(m.getField(f));
            }
        } else if (leftFields != null) {
            pick(picks, out, leftFields, leftMeta, 0);
            pick(picks, out, rightFields, rightMeta, 1);
        } else {
            pick(picks, out, leftMeta.getFieldNames(), leftMeta, 0);
            List<String> rest = new ArrayList<>();
            for (String f : rightMeta.getFieldNames()) {
                if (!leftMeta.hasField(f)) {
                    rest.add(f);
                }
            }
            pick(picks, out, rest.toArray(new String[0]), rightMeta, 1);
        }
        RowMeta meta = new RowMeta(out.toArray(new Field[0]));
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = on.get(i)[0];
            rk[i] = on.get(i)[1];
        }
        Map<List<Object>, List<Row>> byKey = new HashMap<>();
        for (Row r : right) {
            List<Object> k = MemoryDataSet.key(r, rk);
            if (!k.contains(null)) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Row l : left) {
            List<Object> k = MemoryDataSet.key(l, lk);
            List<Row> matches = k.contains(null) ? null : byKey.get(k);
            if (matches == null && type == JoinType.LEFT) {
                matches = Collections.singletonList(null);
            }
            for (Row r : matches == null ? Collections.<Row>emptyList() : matches) {
                Object[] values = new Object[picks.size()];
                for (int i = 0; i < values.length; i++) {
                    int[] p = picks.get(i);
                    values[i] = p[0] == 0 ? l.get(p[1]) : r == null ? null : r.get(p[1]);
                }
                rows.add(new Row(meta, values));
            }
        }
        return new MemoryDataSet(meta, rows);
    }

    private static void pick(List<int[]> picks, List<Field> out, String[] names, RowMeta m, int side) {
        for (String f : names) {
            picks.add(new int[] {side, m.getFieldIndex(f)});
            out.add(m.getField(f));
        }
    }
}
