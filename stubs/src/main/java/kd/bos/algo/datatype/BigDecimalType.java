/*
 * Stand-in of the host platform's algo engine (kd.bos.algo), written from what the project calls:
 * the BigDecimal column type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    public BigDecimalType() {
        super("BigDecimal");
    }
}
