/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * rows grouped by key fields (null keys group together). Groups keep the order in which they first
 * appear, and rows keep their order within a group.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final List<Row> rows;
    private final int[] keys;
    private final List<Integer> sums = new ArrayList<>();
    private final List<Field> sumFields = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Row> rows, String[] fields) {
        this.meta = meta;
        this.rows = rows;
        this.keys = new int[fields == null ? 0 : fields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(fields[i]);
        }
    }

    /** Adds the sum of a numeric field per group (nulls skipped; null when all are null). */
    public GroupbyDataSet sum(String field, String alias) {
        int i = meta.getFieldIndex(field);
        DataType type = meta.getDataType(i);
        if (!type.isNumeric()) {
            throw new AlgoException("sum of non-numeric field " + field);
        }
        sums.add(i);
        sumFields.add(new Field(alias, type.isDecimal() ? DataType.BigDecimalType : DataType.LongType));
        return this;
    }

    /** One row per group: the key fields, then the sums in the order they were added. */
    public DataSet finish() {
        Field[] all = meta.getFields();
        List<Field> fields = new ArrayList<>();
        for (int k : keys) {
            fields.add(all[k]);
        }
        fields.addAll(sumFields);
        RowMeta out = new RowMeta(fields.toArray(new Field[0]));
        List<Row> result = new ArrayList<>();
        for (List<Row> group : groups()) {
            if (group.isEmpty()) {
                continue;
            }
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < keys.length; i++) {
                values[i] = group.get(0).get(keys[i]);
            }
            for (int s = 0; s < sums.size(); s++) {
                BigDecimal total = null;
                for (Row r : group) {
                    Object v = r.get(sums.get(s));
                    if (v != null) {
                        BigDecimal d = (BigDecimal) DataType.BigDecimalType.convert(v);
                        total = total == null ? d : total.add(d);
                    }
                }
                values[keys.length + s] = total;
            }
            result.add(new Row(out, out.conform(values)));
        }
        return new MemoryDataSet(out, result);
    }

    /** Calls the function once per group; its collected rows make the result. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        RowMeta out = function.getResultRowMeta();
        if (out == null) {
            throw new AlgoException("the reduce function gives no result RowMeta");
        }
        List<Row> result = new ArrayList<>();
        Collector collector = values -> result.add(new Row(out, out.conform(values)));
        for (List<Row> group : groups()) {
            function.reduce(Collections.unmodifiableList(group).iterator(), collector);
        }
        return new MemoryDataSet(out, result);
    }

    /** Without key fields the whole set is one group, even when it is empty. */
    private Collection<List<Row>> groups() {
        if (keys.length == 0) {
            return Collections.singletonList(rows);
        }
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row r : rows) {
            groups.computeIfAbsent(MemoryDataSet.key(r, keys), k -> new ArrayList<>()).add(r);
        }
        return groups.values();
    }
}
