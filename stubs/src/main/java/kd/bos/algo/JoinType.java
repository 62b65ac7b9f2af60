/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the kind of a join. INNER keeps matched pairs; LEFT (what leftJoin uses) also keeps unmatched
 * left rows with nulls on the right.
 */
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT
}
