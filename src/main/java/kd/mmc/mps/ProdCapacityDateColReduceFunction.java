/*
 * Reduces one group of capacity rows into a report grid: five key fields plus one BigDecimal
 * column per displayed date. The constructor fixes the displayed date range and the row meta.
 * reduce then places each row's order date and supply date into a column, building per-workcenter
 * rows A (requirement), B (self-made capacity) and C (outsourced capacity), plus group-wide rows D
 * and E. calcUsedData fills D and E as load percentages from column totals, and transDateFieldKey
 * decides which column a date belongs to.
 */
package kd.mmc.mps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ProdCapacityDateColReduceFunction extends ReduceGroupFunctionWithCollector {

  private static final Log logger = LogFactory.getLog(ProdCapacityDateColReduceFunction.class);

  /**
   * Column dates as yyyy/MM/dd text. The first and last entries are read as the range bounds, and
   * each entry becomes one value column.
   */
  private final List<String> showDateColumns;
  /**
   * Only assessType "M" buckets by calendar month; any other value buckets by Monday-started week.
   */
  private final boolean byMonth;
  /**
   * Start and inclusive end of the displayed range. They stay null for a null or empty column
   * list, so transDateFieldKey must only run after a non-empty one.
   */
  private Date beginDate;
  private Date endDate;
  private final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");

  private final RowMeta rowMeta;

  public ProdCapacityDateColReduceFunction(List<String> showDateColumns, String assessType)
          throws ParseException {
    this.showDateColumns = showDateColumns;
    byMonth = "M".equals(assessType);
    if (showDateColumns != null && !showDateColumns.isEmpty()) {

      beginDate = format.parse(showDateColumns.get(0));
      String lastCol = showDateColumns.get(showDateColumns.size() - 1);
      Date lastColDate = format.parse(lastCol);

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(lastColDate);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // The end is stretched to cover the whole last bucket. A monthly last column 2024/03/01
      // gives 2024/03/31 (plus one month, minus one day); a weekly last column 2024/03/04 gives
      // Sunday 2024/03/10.
      if (byMonth) {
        //最后一列，最后一天
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
      } else {
        // Monday is set as the first day of the week before SUNDAY is set, so the date moves
        // forward to the end of its week and not back to a preceding Sunday.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
      }

      endDate = calendar.getTime();
    }

    rowMeta = buildRowMeta();
  }

  /**
   * The fixed key fields come first, then one column per displayed date in list order, named by
   * ProdCapacityRptQueryPlugin.parseDateFieldKey. A key from transDateFieldKey or DateConverter
   * lands in a column only when it equals one of these names.
   */
  private RowMeta buildRowMeta() {
    List<Field> fieldList = new ArrayList<>(128);
    fieldList.add(new Field("metrictype", DataType.StringType));
    fieldList.add(new Field("metricdefine", DataType.LongType));
    fieldList.add(new Field("linetag", DataType.StringType));
    fieldList.add(new Field("workcenter", DataType.LongType));
    fieldList.add(new Field("type", DataType.StringType));

    for (String dateStr : showDateColumns) {
      String dateFieldKey = ProdCapacityRptQueryPlugin.parseDateFieldKey(dateStr);
      fieldList.add(new Field(dateFieldKey, DataType.BigDecimalType));
    }
    return new RowMeta(fieldList.toArray(new Field[0]));
  }

  @Override
  public void reduce(Iterator<Row> iterator, Collector collector) {
    // A-需求，B-自制能力，C-委外能力，D-自制能力负荷率，E-委外能力负荷率
    Map<Long, Map<String, Object[]>> workCenterMap = new HashMap<>(16);
    // D and E are shared by the whole group and carry workcenter 0; their other key fields come
    // from the first row that is not skipped.
    Object[] actualCapUsedData = new Object[rowMeta.getFieldCount()];
    Object[] maxCapUsedData = new Object[rowMeta.getFieldCount()];
    boolean setUsedData = false;

    List<String> fieldNames = Arrays.asList(rowMeta.getFieldNames());
    while (iterator.hasNext()) {
      // 汇总所有日期下的数据
      Row row = iterator.next();
      String metricType = row.getString("metrictype");
      Long metricDefine = row.getLong("metricdefine");
      String lineTag = row.getString("linetag");
      Long workCenter = row.getLong("workcenter");
      Date orderDate = row.getDate("orderdate");
      // Year, month and week matter only when the supply date is missing; a zero month makes
      // getDateFromParams fall back to the week.
      int year = row.getInteger("year");
      int month = row.getInteger("month");
      int week = row.getInteger("week");
      BigDecimal planQty =
              row.getBigDecimal("planqty") == null ? BigDecimal.ZERO : row.getBigDecimal("planqty");
      Date supplyDate = row.getDate("supplydate");
      //供应日期不在展示的日期列中且单据日期为空时跳过
      if (Objects.nonNull(supplyDate)
              && !fieldNames.contains(transDateFieldKey(supplyDate))
              && Objects.isNull(orderDate)) {
        continue;
      }
      BigDecimal availableQty =
              row.getBigDecimal("availableqty") == null
                      ? BigDecimal.ZERO
                      : row.getBigDecimal("availableqty");
      BigDecimal maxQty =
              row.getBigDecimal("maxqty") == null ? BigDecimal.ZERO : row.getBigDecimal("maxqty");

      // 设置自制能力利用率和委外能力利用率行
      if (!setUsedData) {
        setUsedData = true;
        actualCapUsedData[rowMeta.getFieldIndex("metrictype")] = metricType;
        actualCapUsedData[rowMeta.getFieldIndex("metricdefine")] = metricDefine;
        actualCapUsedData[rowMeta.getFieldIndex("linetag")] = lineTag;
        actualCapUsedData[rowMeta.getFieldIndex("workcenter")] = 0L;
        actualCapUsedData[rowMeta.getFieldIndex("type")] = "D";
        maxCapUsedData[rowMeta.getFieldIndex("metrictype")] = metricType;
        maxCapUsedData[rowMeta.getFieldIndex("metricdefine")] = metricDefine;
        maxCapUsedData[rowMeta.getFieldIndex("linetag")] = lineTag;
        maxCapUsedData[rowMeta.getFieldIndex("workcenter")] = 0L;
        maxCapUsedData[rowMeta.getFieldIndex("type")] = "E";
      }

      // 按工作中心分组的map
      if (!workCenterMap.containsKey(workCenter)) {
        // 需求行
        Object[] requireData = new Object[rowMeta.getFieldCount()];
        requireData[rowMeta.getFieldIndex("metrictype")] = metricType;
        requireData[rowMeta.getFieldIndex("metricdefine")] = metricDefine;
        requireData[rowMeta.getFieldIndex("linetag")] = lineTag;
        requireData[rowMeta.getFieldIndex("workcenter")] = workCenter;
        requireData[rowMeta.getFieldIndex("type")] = "A";
        // 自制能力行
        Object[] actualData = new Object[rowMeta.getFieldCount()];
        actualData[rowMeta.getFieldIndex("metrictype")] = metricType;
        actualData[rowMeta.getFieldIndex("metricdefine")] = metricDefine;
        actualData[rowMeta.getFieldIndex("linetag")] = lineTag;
        actualData[rowMeta.getFieldIndex("workcenter")] = workCenter;
        actualData[rowMeta.getFieldIndex("type")] = "B";
        // 委外能力行
        Object[] maxData = new Object[rowMeta.getFieldCount()];
        maxData[rowMeta.getFieldIndex("metrictype")] = metricType;
        maxData[rowMeta.getFieldIndex("metricdefine")] = metricDefine;
        maxData[rowMeta.getFieldIndex("linetag")] = lineTag;
        maxData[rowMeta.getFieldIndex("workcenter")] = workCenter;
        maxData[rowMeta.getFieldIndex("type")] = "C";
        Map<String, Object[]> typeMap = new HashMap<String, Object[]>(8);
        typeMap.put("A", requireData);
        typeMap.put("B", actualData);
        typeMap.put("C", maxData);
        // Each workcenter's three rows are created once, seeded from the first row seen for it;
        // later rows of that workcenter only fill date cells.
        workCenterMap.put(workCenter, typeMap);
      }
      Map<String, Object[]> typeMap = workCenterMap.get(workCenter);

      // 计算单据行中的需求
      String orderDateKey = transDateFieldKey(orderDate);
      if (StringUtils.isNotBlank(orderDateKey)) {
        int fieldIndex = rowMeta.getFieldIndex(orderDateKey);
        Object[] requireData = typeMap.get("A");
        BigDecimal requireQty =
                requireData[fieldIndex] == null ? BigDecimal.ZERO : (BigDecimal) requireData[fieldIndex];
        // A cell keeps the first non-zero quantity written to it. With plan quantities 5 and then
        // 7 on one workcenter and date, the cell stays 5.
        if (requireQty.compareTo(BigDecimal.ZERO) == 0) {
          requireQty = requireQty.add(planQty);
          requireData[fieldIndex] = requireQty;
        }
      }

      // 计算供应日期
      // 如果供应日期为空，使用单据行上的年月周等字段取值
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
      String supplyDateKey = transDateFieldKey(supplyDate);
      if (StringUtils.isBlank(supplyDateKey)) {
        String dateFromParams = DateConverter.getDateFromParams(year, month, week);
        // 如果取值不在展示的日期列，则使用第一列日期
        if (StringUtils.isBlank(dateFromParams) || !fieldNames.contains(dateFromParams)) {
          // A blank or undisplayed bucket goes to the first column. Its text is rewritten with
          // dashes to suit the yyyy-MM-dd parser and then mapped like a real date.
          String firstColumn = showDateColumns.get(0).replace("/", "-");
          try {
            supplyDateKey = transDateFieldKey(simpleDateFormat.parse(firstColumn));
          } catch (ParseException e) {
            // On a parse failure the key stays blank, and this row adds no capacity.
            logger.error(e.getMessage(), e);
          }
        } else {
          supplyDateKey = dateFromParams;
        }
      }

      // Both capacities go into the supply date column and keep the same first-non-zero rule as
      // the requirement.
      if (StringUtils.isNotBlank(supplyDateKey)) {
        int fieldIndex = rowMeta.getFieldIndex(supplyDateKey);
        // 算自制能力
        Object[] actualData = typeMap.get("B");
        BigDecimal actualQty =
                actualData[fieldIndex] == null ? BigDecimal.ZERO : (BigDecimal) actualData[fieldIndex];
        if (actualQty.compareTo(BigDecimal.ZERO) == 0) {
          actualQty = actualQty.add(availableQty);
          actualData[fieldIndex] = actualQty;
        }
        // 算委外能力
        Object[] maxData = typeMap.get("C");
        BigDecimal maxCapQty =
                maxData[fieldIndex] == null ? BigDecimal.ZERO : (BigDecimal) maxData[fieldIndex];
        if (maxCapQty.compareTo(BigDecimal.ZERO) == 0) {
          maxCapQty = maxCapQty.add(maxQty);
          maxData[fieldIndex] = maxCapQty;
        }
      }
    }

    // 计算自制能力负荷率和委外能力负荷率
    calcUsedData(workCenterMap, actualCapUsedData, maxCapUsedData);

    // 输出所有数据
    for (Map<String, Object[]> typeMap : workCenterMap.values()) {
      // Workcenter rows are emitted before D and E. The order of workcenters, and of A, B and C
      // within one, follows HashMap iteration, not input order.
      for (Object[] data : typeMap.values()) {
        collector.collect(data);
      }
    }

    // 输出自制能力利用率和委外能力利用率行
    collector.collect(actualCapUsedData);
    collector.collect(maxCapUsedData);
  }

  /**
   * For each date column, sums A, B and C over all workcenters, counting empty cells as zero. It
   * writes D = 100 × requirement / self-made capacity and E = 100 × requirement / outsourced
   * capacity, rounded half-up to four decimals. Example: requirements 20 and 10 against self-made
   * capacities 25 and 15 give D = 3000 / 40 = 75.0000.
   */
  private void calcUsedData(
          Map<Long, Map<String, Object[]>> workCenterMap,
          Object[] actualCapUsedData,
          Object[] maxCapUsedData) {
    BigDecimal hundred = new BigDecimal("100.00");
    for (String dateStr: showDateColumns) {
      String dateFieldKey = ProdCapacityRptQueryPlugin.parseDateFieldKey(dateStr);
      int fieldIndex = rowMeta.getFieldIndex(dateFieldKey);
      BigDecimal totalRequireQty = BigDecimal.ZERO;
      BigDecimal totalActualQty = BigDecimal.ZERO;
      BigDecimal totalMaxQty = BigDecimal.ZERO;
      for (Map<String, Object[]> typeMap : workCenterMap.values()) {
        Object[] requireData = typeMap.get("A");
        Object[] actualData = typeMap.get("B");
        Object[] maxData = typeMap.get("C");
        BigDecimal requireQty = (BigDecimal) requireData[fieldIndex];
        requireQty = requireQty == null ? BigDecimal.ZERO : requireQty;
        BigDecimal actualQty = (BigDecimal) actualData[fieldIndex];
        actualQty = actualQty == null ? BigDecimal.ZERO : actualQty;
        BigDecimal maxQty = (BigDecimal) maxData[fieldIndex];
        maxQty = maxQty == null ? BigDecimal.ZERO : maxQty;
        totalRequireQty = totalRequireQty.add(requireQty);
        totalActualQty = totalActualQty.add(actualQty);
        totalMaxQty = totalMaxQty.add(maxQty);
      }
      BigDecimal actualCapUsed = BigDecimal.ZERO;
      // A zero capacity total leaves the rate at zero instead of dividing by zero.
      if (BigDecimal.ZERO.compareTo(totalActualQty) != 0) {
        actualCapUsed = hundred.multiply(totalRequireQty).divide(totalActualQty, 4, RoundingMode.HALF_UP);
      }
      BigDecimal maxCapUsed = BigDecimal.ZERO;
      if (BigDecimal.ZERO.compareTo(totalMaxQty) != 0) {
        maxCapUsed = hundred.multiply(totalRequireQty).divide(totalMaxQty, 4, RoundingMode.HALF_UP);
      }
      actualCapUsedData[fieldIndex] = actualCapUsed;
      maxCapUsedData[fieldIndex] = maxCapUsed;
    }
  }

  /**
   * Null and dates outside beginDate..endDate give an empty string (no column). Dates in range are
   * truncated to midnight and moved to the first of the month or to their week's Monday, so by
   * week 2024/03/07 maps to the key for 2024/03/04.
   */
  private String transDateFieldKey(Date date) {
    if (date == null) {
      return "";
    }
    if (date.getTime() < beginDate.getTime()) {
      return "";
    } else if (date.getTime() > endDate.getTime()) {
      return "";
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.setFirstDayOfWeek(Calendar.MONDAY);

      if (byMonth) {
        calendar.set(Calendar.DATE, 1);
      } else {
        // With Monday as the first day, a Sunday such as 2024/03/10 moves back to 2024/03/04 and
        // not forward.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
      }
      Date showDate = calendar.getTime();
      return ProdCapacityRptQueryPlugin.parseDateFieldKey(format.format(showDate));
    }
  }

  @Override
  public RowMeta getResultRowMeta() {
    return rowMeta;
  }
}
