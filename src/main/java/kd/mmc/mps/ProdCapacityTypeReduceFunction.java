/*
 * Expands each input row of a group into three report rows. A has zero hours and capacity, while B
 * (10 hours per day) and C (20 hours) carry the workcenter's hourly capacity from capacityMap.
 * After the group it adds D and E rows with workcenter 0, the same 10 and 20 hours, and the
 * capacity stored under the key that has no workcenter segment. The result meta is the input meta
 * plus type, hourbyday and capbyhour.
 */
package kd.mmc.mps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ProdCapacityTypeReduceFunction extends ReduceGroupFunctionWithCollector {

  // metrictype + "\001" + metricdefine + ... + "\001" + workcenter
  private final Map<String, BigDecimal> capacityMap;
  private final RowMeta oldRowMeta;
  private final RowMeta newRowMeta;

  public ProdCapacityTypeReduceFunction(RowMeta rowMeta, Map<String, BigDecimal> capacityMap) {
    this.capacityMap = capacityMap;
    this.oldRowMeta = rowMeta;
    newRowMeta = buildRowMeta(rowMeta);
  }

  private RowMeta buildRowMeta(RowMeta rowMeta) {
    List<Field> fieldList = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
    fieldList.add(new Field("type", DataType.StringType));
    fieldList.add(new Field("hourbyday", DataType.BigDecimalType));
    fieldList.add(new Field("capbyhour", DataType.BigDecimalType));
    return new RowMeta(fieldList.toArray(new Field[0]));
  }

  @Override
  public void reduce(Iterator<Row> iterator, Collector collector) {
    String[] oldFieldNames = oldRowMeta.getFieldNames();
    String metricType = "";
    long metricDefine = 0L;
    String lineTag = "";

    // D and E are overwritten from every row, so they end up holding the last row's field values,
    // with workcenter forced to 0.
    Object[] actualUsedData = new Object[newRowMeta.getFieldCount()];
    Object[] maxUsedData = new Object[newRowMeta.getFieldCount()];

    while (iterator.hasNext()) {
      Row row = iterator.next();
      Object[] planData = new Object[newRowMeta.getFieldCount()];
      Object[] actualData = new Object[newRowMeta.getFieldCount()];
      Object[] maxData = new Object[newRowMeta.getFieldCount()];

      // Reset for each row, so a null workcenter is keyed as 0 and not as the previous row's
      // value.
      long workCenter = 0L;
      for (String field : oldFieldNames) {
        int oldFieldIndex = oldRowMeta.getFieldIndex(field);
        Object value = row.get(oldFieldIndex);
        int newFieldIndex = newRowMeta.getFieldIndex(field);

        planData[newFieldIndex] = value;
        actualData[newFieldIndex] = value;
        maxData[newFieldIndex] = value;

        if ("workcenter".equals(field)) {
          actualUsedData[newFieldIndex] = 0L;
          maxUsedData[newFieldIndex] = 0L;
        } else {
          actualUsedData[newFieldIndex] = value;
          maxUsedData[newFieldIndex] = value;
        }

        if ("metrictype".equals(field)) {
          metricType = value == null ? "" : (String) value;
        } else if ("metricdefine".equals(field)) {
          // A null metricdefine becomes 0; other values are unboxed through Long.
          metricDefine = value == null ? 0L : (Long) value;
        } else if ("linetag".equals(field)) {
          lineTag = value == null ? "" : (String) value;
        } else if ("workcenter".equals(field)) {
          workCenter = value == null ? 0L : (Long) value;
        }
      }

      // Per-workcenter key. A key missing from capacityMap gives zero capacity, not an error.
      String mapKey = metricType + "\001" + metricDefine + "\001" + lineTag + "\001" + workCenter;
      BigDecimal workCenterCap = capacityMap.getOrDefault(mapKey, BigDecimal.ZERO);

      planData[newRowMeta.getFieldIndex("type")] = "A";
      planData[newRowMeta.getFieldIndex("hourbyday")] = BigDecimal.ZERO;
      planData[newRowMeta.getFieldIndex("capbyhour")] = BigDecimal.ZERO;

      actualData[newRowMeta.getFieldIndex("type")] = "B";
      // The hour counts 10 and 20 are fixed by row type and are not read from the data.
      actualData[newRowMeta.getFieldIndex("hourbyday")] = new BigDecimal("10");
      actualData[newRowMeta.getFieldIndex("capbyhour")] = workCenterCap;

      maxData[newRowMeta.getFieldIndex("type")] = "C";
      maxData[newRowMeta.getFieldIndex("hourbyday")] = new BigDecimal("20");
      maxData[newRowMeta.getFieldIndex("capbyhour")] = workCenterCap;

      collector.collect(planData);
      collector.collect(actualData);
      collector.collect(maxData);
    }

    // The group key drops the workcenter segment and takes its metric fields from the last row
    // read. On an empty group the initial defaults are used, and D and E are still emitted.
    String mapKey = metricType + "\001" + metricDefine + "\001" + lineTag;
    BigDecimal totalCap = capacityMap.getOrDefault(mapKey, BigDecimal.ZERO);

    actualUsedData[newRowMeta.getFieldIndex("type")] = "D";
    actualUsedData[newRowMeta.getFieldIndex("hourbyday")] = new BigDecimal("10");
    actualUsedData[newRowMeta.getFieldIndex("capbyhour")] = totalCap;

    maxUsedData[newRowMeta.getFieldIndex("type")] = "E";
    maxUsedData[newRowMeta.getFieldIndex("hourbyday")] = new BigDecimal("20");
    maxUsedData[newRowMeta.getFieldIndex("capbyhour")] = totalCap;

    collector.collect(actualUsedData);
    collector.collect(maxUsedData);

  }

  @Override
  public RowMeta getResultRowMeta() {
    return newRowMeta;
  }
}
