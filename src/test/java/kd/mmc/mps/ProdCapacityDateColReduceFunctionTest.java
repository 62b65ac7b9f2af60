/*
 * Tests ProdCapacityDateColReduceFunction as the reduce step over one group of capacity rows,
 * which it spreads into one output row per work center and type, with a cell per month or week
 * column. Type A holds plan quantity placed by order date, B available quantity and C maximum
 * quantity, placed by supply date or by the year, month and week fields as the last test traces.
 * Types D and E are rate rows over all work centers: 100 times a column's demand over its
 * available or maximum quantity. Dates outside the columns are dropped, and a cell keeps the first
 * non-zero value it meets.
 */
package kd.mmc.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class ProdCapacityDateColReduceFunctionTest {
    /**
     * Column start texts; the tests expect keys made of "date" and their digits, as date20240301.
     */
    static final List<String> MONTHS = List.of("2024/03/01", "2024/04/01", "2024/05/01");
    /**
     * Week columns that cross a year end.
     */
    static final List<String> WEEKS = List.of("2024/12/23", "2024/12/30", "2025/01/06");
    /**
     * Input row layout. e fills metrictype, metricdefine and linetag with fixed values, so every
     * row falls in one group.
     */
    static final RowMeta IN = new RowMeta(
        new String[] {"metrictype", "metricdefine", "linetag", "workcenter", "orderdate", "planqty", "year", "month",
            "week", "supplydate", "availableqty", "maxqty"},
        new DataType[] {DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType,
            DataType.DateType, DataType.BigDecimalType, DataType.IntegerType, DataType.IntegerType,
            DataType.IntegerType, DataType.DateType, DataType.BigDecimalType, DataType.BigDecimalType});

    /** {workcenter, orderdate, planqty, supplydate, availableqty, maxqty, year, month, week}. */
    static Object[] e(long wc, String order, int qty, String supply, int avail, int max, int... ymw) {
        // Without year, month and week arguments all three are 0.
        int[] p = ymw.length == 0 ? new int[3] : ymw;
        return new Object[] {"1", 7L, "L", wc, date(order), BigDecimal.valueOf(qty), p[0], p[1], p[2], date(supply),
            BigDecimal.valueOf(avail), BigDecimal.valueOf(max)};
    }

    /**
     * A null text gives a null date, which e uses for a missing order or supply date; unparsable
     * text becomes IllegalArgumentException.
     */
    static java.util.Date date(String s) {
        try {
            return s == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Output rows keyed "workcenter/type", each as date key -> value. */
    static Map<String, Map<String, Object>> reduce(List<String> cols, String type, Object[]... rows) throws Exception {
        DataSetBuilder b = Algo.create("t").createDataSetBuilder(IN);
        Arrays.stream(rows).forEach(b::append);
        // Grouping by the three fixed fields hands the whole input to the function as one group,
        // with its columns and type.
        DataSet out = b.build().groupBy("metrictype", "metricdefine", "linetag")
            .reduceGroup(new ProdCapacityDateColReduceFunction(cols, type));
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Row r : out) {
            Map<String, Object> cells = new HashMap<>();
            for (String c : cols) {
                String k = ProdCapacityRptQueryPlugin.parseDateFieldKey(c);
                cells.put(k, r.get(k));
            }
            // Rows are keyed by work center and type, as "1/A"; the rate rows come out under work
            // center 0.
            result.put(r.getLong("workcenter") + "/" + r.getString("type"), cells);
        }
        return result;
    }

    /**
     * keyValues alternate key and expected value; a null expected value means the cell must be
     * null.
     */
    static void assertCells(Map<String, Object> cells, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = cells.get(keyValues[i]);
            if (keyValues[i + 1] == null) {
                assertNull(v, keyValues[i]);
            } else {
                // compareTo ignores scale, so 75 matches 75.0000.
                assertEquals(0, new BigDecimal(keyValues[i + 1]).compareTo((BigDecimal) v), keyValues[i] + "=" + v);
            }
        }
    }

    @Test
    void ordersGoToTheirMonthOrWeekAndDatesOutsideTheRangeAreDropped() throws Exception {
        // Month mode: the first order lies inside the first month and the second on the last day
        // of the third, so both count. The two orders just past the end and just before the start
        // are dropped, leaving the middle month null.
        Map<String, Object> a = reduce(MONTHS, "M", e(1, "2024-03-15", 1, null, 0, 0), e(1, "2024-05-31", 2, null, 0, 0),
            e(1, "2024-06-01", 4, null, 0, 0), e(1, "2024-02-29", 8, null, 0, 0)).get("1/A");
        assertCells(a, "date20240301", "1", "date20240401", null, "date20240501", "2");
        // Week mode: each column holds seven days from its start, so the last day of a week still
        // counts. The orders one day after the third week or one day before the first are dropped.
        a = reduce(WEEKS, "W", e(1, "2024-12-29", 1, null, 0, 0), e(1, "2025-01-01", 2, null, 0, 0),
            e(1, "2025-01-12", 4, null, 0, 0), e(1, "2025-01-13", 8, null, 0, 0), e(1, "2024-12-22", 16, null, 0, 0))
            .get("1/A");
        assertCells(a, "date20241223", "1", "date20241230", "2", "date20250106", "4");
    }

    @Test
    void aCellKeepsItsFirstNonZeroValue() throws Exception {
        // All three rows fall in the first month. The zeros of the first row are passed over, so
        // A, B and C keep 5, 6 and 9 from the second row, not the third.
        Map<String, Map<String, Object>> r = reduce(MONTHS, "M", e(1, "2024-03-02", 0, "2024-03-03", 0, 0),
            e(1, "2024-03-10", 5, "2024-03-11", 6, 9), e(1, "2024-03-20", 7, "2024-03-21", 8, 10));
        assertCells(r.get("1/A"), "date20240301", "5");
        assertCells(r.get("1/B"), "date20240301", "6");
        assertCells(r.get("1/C"), "date20240301", "9");
    }

    @Test
    void ratesAreHundredTimesDemandOverCapacityAndZeroWithoutCapacity() throws Exception {
        // First month: demand is 20 + 10 = 30, available 25 + 15 = 40 and maximum 50 + 0 = 50, so
        // D = 100 × 30 / 40 = 75 and E = 100 × 30 / 50 = 60. The second month has demand 5 but no
        // capacity, so both rates are 0.
        Map<String, Map<String, Object>> r = reduce(MONTHS, "M", e(1, "2024-03-05", 20, "2024-03-05", 25, 50),
            e(2, "2024-03-06", 10, "2024-03-06", 15, 0), e(1, "2024-04-05", 5, "2024-04-05", 0, 0));
        assertCells(r.get("0/D"), "date20240301", "75", "date20240401", "0", "date20240501", "0");
        assertCells(r.get("0/E"), "date20240301", "60", "date20240401", "0", "date20240501", "0");
        // The rate carries four decimals.
        assertEquals(new BigDecimal("75.0000"), r.get("0/D").get("date20240301"));
        // Rows A, B and C for each of the two work centers, plus the D and E rows.
        assertEquals(8, r.size());
    }

    @Test
    void withoutSupplyDateCapacityGoesToYearMonthOrWeekElseTheFirstColumn() throws Exception {
        // Work center 1 has month 4 set and lands in the second column. Work center 2 has no month
        // and lands in the first; 3 has month 9, beyond the range, and also lands in the first.
        // Work center 4 has a supply date beyond the range and gets no B row; 5 has such a supply
        // date but month 5, and lands in the third column.
        Map<String, Map<String, Object>> r = reduce(MONTHS, "M", e(1, null, 0, null, 3, 3, 2024, 4, 0),
            e(2, null, 0, null, 3, 3), e(3, null, 0, null, 3, 3, 2024, 9, 0), e(4, null, 0, "2024-07-01", 3, 3),
            e(5, "2024-03-01", 0, "2024-07-01", 3, 3, 2024, 5, 0));
        assertCells(r.get("1/B"), "date20240301", null, "date20240401", "3");
        assertCells(r.get("2/B"), "date20240301", "3");
        assertCells(r.get("3/C"), "date20240301", "3", "date20240401", null);
        assertNull(r.get("4/B"));
        assertCells(r.get("5/B"), "date20240501", "3");
        // Week mode: year with week number 1 lands in the third column, not the first.
        r = reduce(WEEKS, "W", e(1, null, 0, null, 3, 3, 2025, 0, 1));
        assertCells(r.get("1/B"), "date20241223", null, "date20250106", "3");
    }
}
