/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * a RowMeta and rows. hasNext/next and for-each read the rows once; every other operation works on
 * the rows not yet read without consuming them and gives a new DataSet. Expressions (select,
 * filter, addField): field names, numbers (0, 25, 0L, 1.5), 'text', + - * /, = != <> > >= < <=,
 * like with %, and, or, not, parentheses, "expr as name"; lists split on commas outside quotes and
 * parentheses. A malformed expression is refused with an AlgoException.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** The rows not yet read, as a new DataSet; this one is not consumed. */
    DataSet copy();

    @Override
    void close();

    DataSet select(String... fields);

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    GroupbyDataSet groupBy(String... fields);

    /** The whole set as one group. */
    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet other);

    DataSet distinct();

    /** Entries "field" or "field desc" (or "field asc"). */
    DataSet orderBy(String... fields);

    CachedDataSet cache(CacheHint hint);
}
