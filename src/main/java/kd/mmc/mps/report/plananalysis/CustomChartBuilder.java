/*
 * Draws a combined bar-and-line chart from allDataMap, whose keys become X categories and whose
 * values hold capacity, load and load rate in that order. Two bar series show capacity and load
 * against a left axis in hours. A line shows the rate as a percentage against a right axis, and
 * both axis maxima come from xyOb. build() clears the chart first, then creates the axes before
 * the series, since the line refers to the second Y axis by index; it finally adds tooltip,
 * legend, zoom slider and margins.
 */
package kd.mmc.mps.report.plananalysis;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;

/**
 * 计划投产订单产能负荷（产能负荷）分析统计图
 * 
 */
public class CustomChartBuilder extends AbstractChartBuilder {

  // 系列1-BAR的名称
  private final String barName1;
  private static final String BAR_COLOR_1 = "#3192fb";
  // 系列2-BAR的名称
  private final String barName2;
  private static final String BAR_COLOR_2 = "#2ce1b8";
  // 系列3-LINE的名称
  private final String lineName;
  private static final String LINE_COLOR = "#e2582d";

  // Y轴1-左侧显示数值分名称
  private final String yAxisLeftName;
  // Y轴2-右侧显示数值分名称
  private final String yAxisRightName;

  // 显示类型
  private String type = null;

  /**
   * Insertion order matters: categories, bar data and line data are all read by iterating this
   * map, so position i in each refers to the same entry.
   */
  private LinkedHashMap<String, Object[]> allDataMap;

  /**
   * Index 0 is the largest hour value and index 1 the largest rate as a fraction; both are used
   * only to size the Y axes.
   */
  private Object[] xyOb;

  public CustomChartBuilder(Chart chart, LinkedHashMap<String, Object[]> allDataMap, String type, Object[] xyOb) {
    super(chart);
    this.type = type;
    this.allDataMap = allDataMap;
    this.xyOb = xyOb;

    this.barName1 = ResManager.loadKDString("总产能", "CustomChartBuilder_0", "mmc-mps-report");
    this.barName2 = ResManager.loadKDString("总负荷", "CustomChartBuilder_1", "mmc-mps-report");
    this.lineName = ResManager.loadKDString("产能负荷率", "CustomChartBuilder_2", "mmc-mps-report");
    this.yAxisLeftName = ResManager.loadKDString("  产能或负荷(h)", "CustomChartBuilder_3", "mmc-mps-report");
    this.yAxisRightName = ResManager.loadKDString("产能负荷率(%)  ", "CustomChartBuilder_4", "mmc-mps-report");
  }

  @Override
  public void build() {
    // Clearing first lets build() run again on the same chart without stacking old series or
    // graphics.
    clearData();

    // 设置X轴信息
    createXAxis();
    // 设置Y轴信息
    createYAxis();
    // 设置柱状图
    createBars();
    // 设置折线图
    createLine();

    setChartProps();
  }

  private void setChartProps() {
    // 设置图表属性

    // Tooltip
    setTooltip();
    // legend
    setLegend();
    // dataZoom
    setDataZoom();
    // margin
    setMargin();
  }

  private void setMargin() {
    // 设置图表的Margin 属性
    chart.setMargin(Position.left, "4%");
    chart.setMargin(Position.right, "2%");
  }

  private void setDataZoom() {
    Map<String, Object> dataZoom = new HashMap<>();
    dataZoom.put("type", "slider");
    dataZoom.put("show", true);
    dataZoom.put("height", "20");
    chart.addProperty("dataZoom", dataZoom);

    // Extra bottom margin leaves room for the slider under the plot.
    chart.setMargin(Position.bottom, "12%");
  }

  private void setLegend() {
    // 添加图标说明
    List<Map<String, Object>> legendList = new ArrayList<>(3);
    // Legend names equal the series names given to createBarSeries and createLineSeries, which
    // links each entry to its series.
    legendList.add(getLegendData(this.barName1, BAR_COLOR_1));
    legendList.add(getLegendData(this.barName2, BAR_COLOR_2));
    legendList.add(getLegendData(this.lineName, LINE_COLOR));
    // 添加图例属性
    chart.setLegendPropValue("data", legendList);
  }

  private Map<String, Object> getLegendData(String name, String color) {
    Map<String, Object> legend = new HashMap<>();
    legend.put("name", name);
    Map<String, Object> colorMap = new HashMap<>(2);
    colorMap.put("color", color);
    legend.put("itemStyle", colorMap);
    return legend;
  }

  private void setTooltip() {
    // 设置滑动提示
    // "trigger": "axis",
    // "axisPointer": {
    // "type": "cross",
    // "crossStyle": {
    // "color": "black"
    // }
    // },

    Map<String, Object> axisPointer = new HashMap<>(2);
    axisPointer.put("type", "cross");
    Map<String, Object> crossStyle = new HashMap<>(2);
    crossStyle.put("color", "black");
    axisPointer.put("crossStyle", crossStyle);

    chart.addTooltip("trigger", "axis");
    chart.addTooltip("axisPointer", axisPointer);
    chart.setShowTooltip(true);

  }

  private void createLine() {
    LineSeries line = chart.createLineSeries(lineName);

    List<Double> lineVals = new ArrayList<>(16);
    // 显示为百分比
    for (Object[] object : getShownData().values()) {
      // Rates are fractions, so 1.125 becomes 112.5 to fit the percent axis.
      lineVals.add(((BigDecimal) object[2]).multiply(new BigDecimal(100)).doubleValue());
    }

    line.setData(lineVals.toArray(new Number[0]));

    // 指定Y轴索引
    line.setPropValue("yAxisIndex", 1);
    line.setPropValue("colorBy", "data");
    line.setPropValue("color", LINE_COLOR);
    line.setPropValue("symbolSize", "8");

    String format = "function (value) {return value + '%';}";
    Map<String, Object> tooltip = new HashMap<>(2);
    tooltip.put("valueFormatter", format);
    line.setPropValue("tooltip", tooltip);
    // The path names the nested keys tooltip and valueFormatter where the function text sits,
    // matching the map set above.
    List<Object> funPath = new ArrayList<>(3);
    funPath.add("tooltip");
    funPath.add("valueFormatter");
    line.addFuncPath(funPath);
  }

  private void createBars() {
    BarSeries bar = chart.createBarSeries(barName1);
    setBarSerice(bar, BAR_COLOR_1, "cap");

    bar = chart.createBarSeries(barName2);
    // Any sign other than cap makes getBarDataMap read index 1, the load.
    setBarSerice(bar, BAR_COLOR_2, "rate");
  }

  private void setBarSerice(BarSeries bar, String color, String sign) {
    // 指定数据
    List<Map<String, Object>> dataMap = getBarDataMap(color, sign);
    bar.setPropValue("data", dataMap);

    // 不按类目渲染颜色，每个值进行渲染
    bar.setPropValue("colorBy", "data");
    bar.setPropValue("barGap", "5%");
    bar.setPropValue("barMaxWidth", "30");
    bar.setPropValue("barCategoryGap", "20%");
    Map<String, Object> label = new HashMap<>(2);
    label.put("show", false);
    bar.setPropValue("label", label);
    // 提示单位
    String format = "function (value) {return value + 'h';}";
    Map<String, Object> tooltip = new HashMap<>(2);
    tooltip.put("valueFormatter", format);
    bar.setPropValue("tooltip", tooltip);
    List<Object> funPath = new ArrayList<>(3);
    funPath.add("tooltip");
    funPath.add("valueFormatter");
    bar.addFuncPath(funPath);
  }

  private List<Map<String, Object>> getBarDataMap(String color, String sign) {
    List<Map<String, Object>> list = new ArrayList<>(10);

    Collection<Object[]> values = getShownData().values();
    for (Object[] object : values) {
      Map<String, Object> map = new HashMap<>(2);
      if ("cap".equals(sign)) {
        map.put("value", object[0]);
      } else {
        map.put("value", object[1]);
      }
      Map<String, Object> itemStyle = new HashMap<>(2);

      itemStyle.put("color", color);

      map.put("itemStyle", itemStyle);

      list.add(map);
    }

    return list;
  }

  private void createYAxis() {

    // 左侧Y 轴，产能或负荷(h)
    BigDecimal maxHour = (BigDecimal) xyOb[0];
    // 右侧Y 轴，计划工作中心负荷率(%)
    BigDecimal maxRate = (BigDecimal) xyOb[1];
    maxRate = maxRate.multiply(new BigDecimal(100));

    // Each maximum is rounded up to a whole number and then raised to the next multiple of 5; for
    // example, 42.3 hours becomes 43 then 45, and a rate of 1.125 becomes 113 then 115.
    int maxVal = maxHour.setScale(0, RoundingMode.CEILING).intValue();
    int maxRateVal = maxRate.setScale(0, RoundingMode.CEILING).intValue();

    maxVal = getNextMultiple(maxVal, 5);
    maxRateVal = getNextMultiple(maxRateVal, 5);

    // 主Y轴
    int stepNum = 5;
    Axis yAxis = chart.createYAxis(yAxisLeftName, AxisType.value);
    // Dividing by 5 is exact because the max is a multiple of 5, so the axis shows five equal
    // steps; for example, 45 gives an interval of 9.
    setYAxis(yAxis, maxVal, maxVal / stepNum, "{value}h");

    // 第二个Y轴是折线图的Y轴
    Axis yAxis1 = chart.createYAxis(yAxisRightName, AxisType.value);
    setYAxis(yAxis1, maxRateVal, maxRateVal / stepNum, "{value}%");

  }

  private void setYAxis(Axis yAxis, int maxVal, int iterval, String format) {
    yAxis.setMax(maxVal);
    yAxis.setMin(0);
    yAxis.setInterval(iterval);
    Map<String, Object> axisLabel = new HashMap<>(2);
    axisLabel.put("formatter", format);

    yAxis.setPropValue("axisLabel", axisLabel);
    yAxis.setPropValue("nameLocation", "center");
    yAxis.setPropValue("nameGap", 50);
  }

  /**
   * Always returns a value strictly above num, so an exact multiple still moves up one step: 40
   * gives 45 and 0 gives 5. floorMod keeps negatives correct, so -3 gives 0, and a zero base
   * returns 0.
   */
  private int getNextMultiple(int num, int base) {
    if (base == 0) {
      return 0;
    }
    int remainder = Math.floorMod(num, base);
    return num + (remainder == 0 ? base : base - remainder);
  }

  private int getGcd(int a, int b) {
    return BigInteger.valueOf(a).gcd(BigInteger.valueOf(b)).intValue();
  }

  private void createXAxis() {
    Axis xAxis = chart.createXAxis("", AxisType.category);
    xAxis.setCategorys(getXAxisValues());
    // 设置“坐标轴指示器配置项”属性
    // "axisPointer": {
    // "type": "shadow"
    // },
    Map<String, Object> xaxisPointer = new HashMap<>();
    xaxisPointer.put("type", "shadow");
    xAxis.setPropValue("axisPointer", xaxisPointer);
  }

  /** The categories the chart shows, with their values: for the line type all but xydata. */
  private LinkedHashMap<String, Object[]> getShownData() {
    LinkedHashMap<String, Object[]> shown = new LinkedHashMap<>(allDataMap);
    if ("line".equals(type)) {
      // xy类目排除
      shown.remove("xydata");
    }
    return shown;
  }

  private String[] getXAxisValues() {
    // For the line type, the xydata entry is skipped and dashed keys keep only their second and
    // third parts, so a-b-c shows as b/c; such keys need at least three parts.
    if ("line".equals(type)) {
      // 去除汇总行
      Set<String> keys = getShownData().keySet();
      List<String> list = new ArrayList<>(16);
      for (String key : keys) {
        if (key.contains("-")) {
          String[] split = key.split("-");
          list.add(split[1] + "/" + split[2]);
        } else {
          list.add(key);
        }
      }
      return list.toArray(new String[] {});
    } else {
      // Other types show every key unchanged.
      return allDataMap.keySet().toArray(new String[] {});
    }
  }

  private void clearData() {
    chart.clearData();
    chart.clearGraphic();
  }

}
