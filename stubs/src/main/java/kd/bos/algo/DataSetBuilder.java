/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * collects rows of a RowMeta (values converted to the column types) and builds a DataSet of them.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        if (meta == null) {
            throw new AlgoException("a DataSetBuilder needs a RowMeta");
        }
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(meta, meta.conform(values)));
        return this;
    }

    public DataSet build() {
        return new MemoryDataSet(meta, new ArrayList<>(rows));
    }
}
