/*
 * Checks that the reduce function, run per linetag group, puts the group's E row capbymonth into a
 * new maxcapbymonth column on every row of that group. A group without an E row gets zero, and
 * rows keep their input order.
 */
package kd.mmc.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class ProdCapacityMaxMonthCapReduceFunctionTest {

    @Test
    void everyRowOfAGroupGetsItsERowsMonthlyCapacityElseZero() {
        RowMeta meta = new RowMeta(new String[] {"linetag", "type", "capbymonth"},
            new DataType[] {DataType.StringType, DataType.StringType, DataType.BigDecimalType});
        DataSet in = Algo.create("t").createDataSetBuilder(meta).append(new Object[] {"L1", "B", new BigDecimal(1250)})
            .append(new Object[] {"L1", "E", new BigDecimal(4500)}).append(new Object[] {"L1", "A", BigDecimal.ZERO})
            .append(new Object[] {"L2", "B", new BigDecimal(700)}).build();
        List<String> out = new ArrayList<>();
        for (Row r : in.groupBy("linetag").reduceGroup(new ProdCapacityMaxMonthCapReduceFunction(meta))) {
            out.add(r.getString("linetag") + r.getString("type") + "=" + r.getBigDecimal("maxcapbymonth"));
        }
        // L2 has only a B row, so its 700 is not used and it gets 0.
        assertEquals(List.of("L1B=4500", "L1E=4500", "L1A=4500", "L2B=0"), out);
    }
}
