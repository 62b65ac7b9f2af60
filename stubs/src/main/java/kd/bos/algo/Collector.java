/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * receives the rows a reduce function emits, each as values in the order of its result RowMeta.
 */
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
