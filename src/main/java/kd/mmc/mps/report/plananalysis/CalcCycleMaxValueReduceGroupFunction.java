/*
 * Produces one summary row per calculation cycle from the per-resource, per-day capacity and load
 * map given to the constructor. First, every day whose date falls inside a cycle's range is added
 * into that cycle's total capacity and load, and also into a per-resource, per-cycle total. Then
 * each cycle row gets the highest and lowest load rate over resources, the overall average rate
 * and a status code. Rows are emitted in the order of dateList, with the fields listed in FIELDS.
 */
package kd.mmc.mps.report.plananalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.StringType;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;

/**
 * 单个计算周期的最大值计算
 * 
 */
public class CalcCycleMaxValueReduceGroupFunction extends ReduceGroupFunctionWithCollector {

  /**
   * Column order here is the index order used by every helper: 0 cycle name, 1 capacity, 2 load, 3
   * max rate, 4 min rate, 5 average rate, 6 status.
   */
  private static final String[] FIELDS = new String[] {"cycle_s", "totalcap", "totalload",
      "maxcaploadrate", "mincaploadrate", "avgcaploadrate", "resloadstatus"};
  private static final DataType[] DATA_TYPES = new DataType[] {new StringType(),
      new BigDecimalType(), new BigDecimalType(), new BigDecimalType(), new BigDecimalType(),
      new BigDecimalType(), new StringType()};

  // 周期下表所在的下标对应的时间
  private final List<Date[]> dateList;
  // 计算周期下标和名称的对应关系
  private final Map<Integer, String> indexToCycle;
  // 所有计划资源所有产能和负荷时间
  private final Map<String, Map<String, BigDecimal[]>> allResCapa_all;

  public CalcCycleMaxValueReduceGroupFunction(List<Date[]> dateList, Map<Integer, String> indexToCycle,
      Map<String, Map<String, BigDecimal[]>> allResCapa_all) {
    this.dateList = dateList;
    this.indexToCycle = indexToCycle;
    this.allResCapa_all = allResCapa_all;
  }

  @Override
  public void reduce(Iterator<Row> iterator, Collector collector) {
    // A new formatter is made per call because SimpleDateFormat keeps mutable state; day keys must
    // be in yyyy-MM-dd form.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad = new HashMap<>(16);
    // 声明输出结果看
    List<Object[]> collectList = buildPeriodRows(sdf, resnumberToCycleCapaLoad);
    computeAndCollectResults(collectList, resnumberToCycleCapaLoad, collector);
  }

  private List<Object[]> buildPeriodRows(SimpleDateFormat sdf,
      Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad) {
    List<Object[]> collectList = new ArrayList<>(this.dateList.size());
    for (int c = 0; c < this.dateList.size(); ++c) {
      Date[] dates = this.dateList.get(c);
      // create new row
      Object[] newRow = new Object[FIELDS.length];
      // 设置对应的计算周期名称
      newRow[0] = this.indexToCycle.get(c);
      collectList.add(newRow);
      // 循环资源
      for (Map.Entry<String, Map<String, BigDecimal[]>> resEntry : this.allResCapa_all.entrySet()) {
        String resnumber = resEntry.getKey();
        // 循环资源下日期产能和负荷情况
        for (Map.Entry<String, BigDecimal[]> dateEntry : resEntry.getValue().entrySet()) {
          Date parsed = parseDate(sdf, dateEntry.getKey());
          // Ranges are inclusive at both ends, and a day matching several ranges is counted in
          // each of them.
          if (isDateInRange(dates, parsed)) {
            accumulateToRow(newRow, dateEntry.getValue());
            accumulateResourceToCycle(resnumberToCycleCapaLoad, resnumber, (String) newRow[0],
                    dateEntry.getValue());
          }
        }
      }
    }
    return collectList;
  }

  private static Date parseDate(SimpleDateFormat sdf, String dateKey) {
    try {
      // A key that fails to parse aborts the whole reduce with a KDBizException carrying the stack
      // trace text.
      return sdf.parse(dateKey);
    } catch (Exception e) {
      throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
    }
  }

  private static boolean isDateInRange(Date[] dates, Date parsed) {
    return dates[0].compareTo(parsed) <= 0 && dates[1].compareTo(parsed) >= 0;
  }

  private static void accumulateToRow(Object[] newRow, BigDecimal[] capaToLoad) {
    if (newRow[1] == null) {
      newRow[1] = BigDecimal.ZERO;
    }
      
    if (newRow[2] == null) {
      newRow[2] = BigDecimal.ZERO;
    }
    // Index 0 of each day's array is capacity and index 1 is load.
    newRow[1] = capaToLoad[0].add((BigDecimal)newRow[1]);
    newRow[2] = capaToLoad[1].add((BigDecimal)newRow[2]);
  }

  private static void accumulateResourceToCycle(Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad,
      String resnumber, String cycle, BigDecimal[] capaToLoad) {
    Map<String, BigDecimal[]> cycleCapaLoad =
        resnumberToCycleCapaLoad.computeIfAbsent(resnumber, k -> new HashMap<>(16));
    BigDecimal[] existing = cycleCapaLoad.get(cycle);
    if (existing != null) {
      existing[0] = existing[0].add(capaToLoad[0]);
      existing[1] = existing[1].add(capaToLoad[1]);
    } else {
      // Stores a new array rather than the input one, because later days are added into it in
      // place and would otherwise change the caller's map.
      cycleCapaLoad.put(cycle, new BigDecimal[]{capaToLoad[0], capaToLoad[1]});
    }
  }

  private void computeAndCollectResults(List<Object[]> collectList,
      Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad, Collector collector) {
    for (Object[] row : collectList) {
      String cycle_s = row[0].toString();
      // If no day fell in any cycle, every row is emitted as all zeros with status A.
      if (resnumberToCycleCapaLoad.isEmpty()) {
        collectEmptyPeriodRow(row, collector);
      } else {
        computePeriodMaxMinRates(row, resnumberToCycleCapaLoad, cycle_s);
        // Cycles that no resource touched reach here with nulls and end as zeros with status A.
        ensureNotNullDefaults(row);
        computeAvgRateAndStatus(row);
        collector.collect(row);
      }
    }
  }

  private static void computePeriodMaxMinRates(Object[] row,
      Map<String, Map<String, BigDecimal[]>> resnumberToCycleCapaLoad, String cycle_s) {
    for (Map<String, BigDecimal[]> cycleCapaLoad : resnumberToCycleCapaLoad.values()) {
      BigDecimal[] capaLoad = cycleCapaLoad.get(cycle_s);
      if (capaLoad == null) {
        continue;
      }
      // Rates are taken only when both capacity and load are positive; for example, load 45 over
      // capacity 40 gives 1.1250 (scale 4, rounded half up).
      boolean normalWorkDay = capaLoad[1].compareTo(BigDecimal.ZERO) > 0
                  && capaLoad[0].compareTo(BigDecimal.ZERO) > 0;
        if (normalWorkDay) {
            BigDecimal rate = capaLoad[1].divide(capaLoad[0], 4, RoundingMode.HALF_UP);
        trackMaxRate(row, rate);
        trackMinRate(row, rate);
      } else {
        // A resource with zero capacity or zero load in this cycle pins the minimum to zero, and
        // later positive rates cannot raise it again.
        row[4] = BigDecimal.ZERO;
        if (row[3] == null) {
          row[3] = BigDecimal.ZERO;
        }
      }
    }
  }

  private static void trackMaxRate(Object[] row, BigDecimal rate) {
    if (row[3] == null) {
      row[3] = rate;
    } else {
        if (rate.compareTo((BigDecimal) row[3]) > 0) {
            row[3] = rate;
        }
    }
  }

  private static void trackMinRate(Object[] row, BigDecimal rate) {
    if (row[4] == null) {
      row[4] = rate;
    } else {
        if (rate.compareTo((BigDecimal) row[4]) < 0) {
            row[4] = rate;
        }
    }
  }

  private static void ensureNotNullDefaults(Object[] row) {
    if (row[1] == null) {
      row[1] = BigDecimal.ZERO;
    }
    if (row[2] == null) {
      row[2] = BigDecimal.ZERO;
    }
    if (row[3] == null) {
      row[3] = BigDecimal.ZERO;
    }
    if (row[4] == null) {
      row[4] = BigDecimal.ZERO;
    }
  }

  private static void computeAvgRateAndStatus(Object[] row) {
    BigDecimal totalCap = (BigDecimal) row[1];
    BigDecimal totalLoad = (BigDecimal) row[2];
    // A cycle with zero total capacity gets an average of zero instead of dividing by zero.
    if (totalCap.compareTo(BigDecimal.ZERO) != 0) {
      row[5] = totalLoad.divide(totalCap, 4, RoundingMode.HALF_UP);
    } else {
      row[5] = BigDecimal.ZERO;
    }
    row[6] = determineLoadStatus((BigDecimal) row[3], (BigDecimal) row[4]);
  }

  private static String determineLoadStatus(BigDecimal maxRate, BigDecimal minRate) {
    // Both rates above 1 give D, both at or below 1 give A, and a mix gives C; for example, max
    // 1.2 with min 0.8 gives C.
    if (maxRate.compareTo(BigDecimal.ONE) > 0 && minRate.compareTo(BigDecimal.ONE) > 0) {
      return "D";
    }
    if (maxRate.compareTo(BigDecimal.ONE) <= 0 && minRate.compareTo(BigDecimal.ONE) <= 0) {
      return "A";
    }
    return "C";
  }

  private static void collectEmptyPeriodRow(Object[] row, Collector collector) {
    row[1] = BigDecimal.ZERO;
    row[2] = BigDecimal.ZERO;
    row[3] = BigDecimal.ZERO;
    row[4] = BigDecimal.ZERO;
    row[5] = BigDecimal.ZERO;
    row[6] = "A";
    collector.collect(row);
  }

  @Override
  public RowMeta getResultRowMeta() {
    // This must match the array built in buildPeriodRows, index for index.
    return new RowMeta(FIELDS, DATA_TYPES);
  }

}
