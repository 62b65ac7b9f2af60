/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * a function the engine calls once per group with the group's rows; it emits rows of
 * getResultRowMeta() through the collector.
 */
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    public abstract void reduce(Iterator<Row> iterator, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
