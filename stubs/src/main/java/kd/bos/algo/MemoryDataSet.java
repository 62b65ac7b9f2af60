/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the in-memory DataSet. Rows are immutable and shared between DataSets; a cursor marks the rows
 * already read. Operations take the rows not yet read and leave the cursor alone.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Only next() and the iterator, which shares this set's cursor, move pos. Every operation instead
 * copies the unread rows through rest(), which, like hasNext(), throws once close() has set the
 * flag, and puts the result in a new MemoryDataSet whose own cursor starts at zero. A DataSet that
 * is not a MemoryDataSet is read through its copy(), so its own cursor stays put. Keys for
 * distinct, groups and joins come from key(), which turns every number into a BigDecimal without
 * trailing zeros and every Date into a plain Date. union conforms the other rows to this set's
 * RowMeta, and orderBy reads entries such as "name desc" and chains one comparator per field.
 */
final class MemoryDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Row> rows;
    private int pos;
    private boolean closed;

    MemoryDataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        open();
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no more rows");
        }
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemoryDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemoryDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new MemoryDataSet(meta, rest());
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public DataSet select(String... items) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String item : items) {
            for (String part : Expr.split(item)) {
                Expr e = Expr.item(part, meta);
                names.add(e.name);
                exprs.add(e);
            }
        }
        return project(names, exprs);
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        if (!DataType.BooleanType.equals(e.type)) {
            throw new AlgoException("not a condition: " + expr);
        }
        List<Row> out = new ArrayList<>();
        for (Row r : rest()) {
            if (Boolean.TRUE.equals(e.eval(r))) {
                out.add(r);
            }
        }
        return new MemoryDataSet(meta, out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String f : meta.getFieldNames()) {
            names.add(f);
            exprs.add(Expr.parse(f, meta));
        }
        names.add(alias);
        exprs.add(Expr.parse(expr, meta));
        return project(names, exprs);
    }

    private DataSet project(List<String> names, List<Expr> exprs) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), exprs.get(i).type);
        }
        RowMeta out = new RowMeta(fields);
        List<Row> result = new ArrayList<>();
        for (Row r : rest()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = exprs.get(i).eval(r);
            }
            result.add(new Row(out, values));
        }
        return new MemoryDataSet(out, result);
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(meta, rest(), fields);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        return new GroupbyDataSet(meta, rest(), new String[0]).reduceGroup(function);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(meta, rest(), other.getRowMeta(), rest(other), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** Rows of both, by position, in the fields of this one. */
    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
            throw new AlgoException("union of " + meta + " and " + other.getRowMeta());
        }
        List<Row> out = new ArrayList<>(rest());
        for (Row r : rest(other)) {
            out.add(new Row(meta, meta.conform(r.values())));
        }
        return new MemoryDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Row> out = new ArrayList<>();
        for (Row r : rest()) {
            if (seen.add(key(r, all))) {
                out.add(r);
            }
        }
        return new MemoryDataSet(meta, out);
    }

    /** Stable; nulls come first ascending and last descending. */
    @Override
    public DataSet orderBy(String... fields) {
        Comparator<Row> order = (a, b) -> 0;
        for (String item : fields) {
            for (String part : Expr.split(item)) {
                String[] words = part.trim().split("\\s+");
                boolean desc = words.length == 2 && "desc".equalsIgnoreCase(words[1]);
                if (words.length > 2 || words.length == 2 && !desc && !"asc".equalsIgnoreCase(words[1])) {
                    throw new AlgoException("bad order entry: " + part);
                }
                int i = meta.getFieldIndex(words[0]);
                Comparator<Row> c = (a, b) -> compareNullsFirst(a.get(i), b.get(i));
                order = order.thenComparing(desc ? c.reversed() : c);
            }
        }
        List<Row> out = new ArrayList<>(rest());
        out.sort(order);
        return new MemoryDataSet(meta, out);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(meta, rest(), hint);
        Algo.register(cached);
        return cached;
    }

    private void open() {
        if (closed) {
            throw new AlgoException("the DataSet is closed");
        }
    }

    private List<Row> rest() {
        open();
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    private static List<Row> rest(DataSet ds) {
        if (ds instanceof MemoryDataSet) {
            return ((MemoryDataSet) ds).rest();
        }
        List<Row> out = new ArrayList<>();
        ds.copy().forEach(out::add);
        return out;
    }

    /** The values at those indexes, normalized so that equal numbers (1, 1L, 1.00) are equal keys. */
    static List<Object> key(Row r, int[] indexes) {
        List<Object> k = new ArrayList<>(indexes.length);
        for (int i : indexes) {
            Object v = r.get(i);
            if (v instanceof Number) {
                v = ((BigDecimal) DataType.BigDecimalType.convert(v)).stripTrailingZeros();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            k.add(v);
        }
        return k;
    }

    private static int compareNullsFirst(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : Expr.compare(a, b);
    }
}
