/*
 * Checks the type reduce function over an ungrouped data set. Each input row yields A, B and C
 * rows for its own workcenter and requireorg. D and E rows are then appended once for the whole
 * group, with workcenter 0.
 */
package kd.mmc.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class ProdCapacityTypeReduceFunctionTest {

    @Test
    void eachRowGivesABAndCAndTheGroupDAndE() {
        RowMeta meta = new RowMeta(new String[] {"metrictype", "metricdefine", "linetag", "requireorg", "workcenter"},
            new DataType[] {DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType,
                DataType.LongType});
        DataSet in = Algo.create("t").createDataSetBuilder(meta).append(new Object[] {"1", 7L, "L", 30L, 11L})
            .append(new Object[] {"1", 7L, "L", 31L, 12L}).build();
        // Keys join fields with \001. Metrictype, metricdefine, linetag and workcenter give the
        // row key; without workcenter they give the group key, here 9.
        Map<String, BigDecimal> caps = Map.of("1\0017\001L\00111", new BigDecimal("5"), "1\0017\001L",
            new BigDecimal("9"));
        List<String> out = new ArrayList<>();
        for (Row r : in.reduceGroup(new ProdCapacityTypeReduceFunction(meta, caps))) {
            out.add(r.getLong("workcenter") + "/" + r.getLong("requireorg") + "/" + r.getString("type") + "/"
                + r.getBigDecimal("hourbyday") + "/" + r.getBigDecimal("capbyhour"));
        }
        // Workcenter 12 has no key, so its B and C capacity is 0. A rows get 0 hours a day, B 10
        // and C 20. D and E take requireorg 31 from the last row.
        assertEquals(List.of("11/30/A/0/0", "11/30/B/10/5", "11/30/C/20/5", "12/31/A/0/0", "12/31/B/10/0",
            "12/31/C/20/0", "0/31/D/10/9", "0/31/E/20/9"), out);
    }
}
