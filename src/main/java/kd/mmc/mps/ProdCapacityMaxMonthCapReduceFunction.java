/*
 * Appends a maxcapbymonth column to each row of a group and fills it with one group-wide value:
 * capbymonth from the group's E row. The value is zero when there is no E row or its capbymonth is
 * null. Rows are buffered because that value is known only after the whole group is read.
 */
package kd.mmc.mps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ProdCapacityMaxMonthCapReduceFunction extends ReduceGroupFunctionWithCollector {

  private final RowMeta oldRowMeta;
  private final RowMeta newRowMeta;

  public ProdCapacityMaxMonthCapReduceFunction(RowMeta oldRowMeta) {
    this.oldRowMeta = oldRowMeta;
    Field[] oldFields = oldRowMeta.getFields();
    ArrayList<Field> newFields = new ArrayList<>(Arrays.asList(oldFields));
    newFields.add(new Field("maxcapbymonth", DataType.BigDecimalType));
    newRowMeta = new RowMeta(newFields.toArray(new Field[0]));
  }

  @Override
  public void reduce(Iterator<Row> iterator, Collector collector) {
    List<Object[]> dataList = new ArrayList<>();
    BigDecimal maxCapByMonth = BigDecimal.ZERO;

    while (iterator.hasNext()) {
      Row row = iterator.next();
      Object[] data = new Object[newRowMeta.getFieldCount()];
      for (String field : oldRowMeta.getFieldNames()) {
        int oldFieldIndex = oldRowMeta.getFieldIndex(field);
        int newFieldIndex = newRowMeta.getFieldIndex(field);
        // Old fields keep their names, so copying by name puts each value at the matching position
        // of the wider array.
        data[newFieldIndex] = row.get(oldFieldIndex);

        if ("type".equals(field)) {
          String type = (String) row.get(oldFieldIndex);
          if ("E".equals(type)) {
            BigDecimal capByMonth = row.getBigDecimal("capbymonth");
            capByMonth = capByMonth == null ? BigDecimal.ZERO : capByMonth;
            // Each E row overwrites the value, so with several E rows the last one read wins.
            maxCapByMonth = capByMonth;
          }
        }
      }
      dataList.add(data);
    }

    int maxCapByMonthIndex = newRowMeta.getFieldIndex("maxcapbymonth");
    for (Object[] data : dataList) {
      data[maxCapByMonthIndex] = maxCapByMonth;
      collector.collect(data);
    }
  }

  @Override
  public RowMeta getResultRowMeta() {
    return newRowMeta;
  }

}
