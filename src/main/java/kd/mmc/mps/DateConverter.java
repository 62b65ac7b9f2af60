/*
 * Turns a year plus a month or week number into a date column key: the text "date" followed by the
 * yyyyMMdd form of that month's first day or that week's Monday. getDateFromParams takes the month
 * path when month is positive, otherwise the week path, and returns an empty string when neither
 * is positive.
 */
package kd.mmc.mps;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

public class DateConverter {

  /**
   * 根据年份和月份计算该月的第一天.
   * @param year 年份
   * @param month 月份
   * @return 日期格式：YYYYMMDD的字符串，前缀"date"
   */
  public static String getFirstDayOfMonth(int year, int month) {
    LocalDate firstDay = LocalDate.of(year, month, 1);
    return formatDate(firstDay);
  }

  /**
   * 根据年份和周数计算该周周一的日期，第1周从该年第一个星期一开始.
   * @param year 年份
   * @param week 周数
   * @return 日期格式：YYYYMMDD的字符串，前缀"date"
   */
  public static String getFirstDayOfWeek(int year, int week) {
    // 先获取该年的第一天
    LocalDate baseDate = LocalDate.of(year, 1, 1)
        // 找到该年的第一个星期一
        .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
    // 计算给定周数的周一日期
    LocalDate mondayOfGivenWeek = baseDate.plusWeeks(week - 1);
    // Week 1 starts on the first Monday on or after January 1. For 2024, whose January 1 is a
    // Monday, week 3 gives date20240115.
    return formatDate(mondayOfGivenWeek);
  }

  /**
   * formatDate.
   * @param date 日期
   * @return 日期格式：YYYYMMDD的字符串，前缀"date"
   */
  private static String formatDate(LocalDate date) {
    // BASIC_ISO_DATE，即日期格式：YYYYMMDD
    return "date" + date.format(DateTimeFormatter.BASIC_ISO_DATE);
  }

  /**
   * getDateFromParams.
   * @param year 年份
   * @param month 月份，为空则处理按周的逻辑
   * @param week 周数，月份有效时忽略
   * @return 日期格式：YYYYMMDD的字符串，前缀"date"
   */
  public static String getDateFromParams(int year, Integer month, Integer week) {
    // 按月的逻辑
    if (month != null && month > 0) {
      return DateConverter.getFirstDayOfMonth(year, month);
    }
    // 按周的逻辑
    if (week != null && week > 0) {
      return DateConverter.getFirstDayOfWeek(year, week);
    }
    return "";
  }

}
