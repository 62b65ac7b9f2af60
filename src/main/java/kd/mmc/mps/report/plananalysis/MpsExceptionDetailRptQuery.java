/*
 * Builds the report rows listing MPS calculation exceptions for one calculation log. query reads
 * the detail entries of mps_calcdetail for the log number in the filter, optionally limited to
 * chosen entry ids. mergeRowData then expands each entry into one map per demand-side and per
 * supply-side exception code, using buildDataByException and putMapData, and getReturnData turns
 * those maps into an in-memory data set of eight columns. query keeps only rows whose light
 * matches the selected lights, and distinctWithCount then collapses identical rows, adding how
 * many times each one occurred.
 */
package kd.mmc.mps.report.plananalysis;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.common.util.ExceptionUtils;

/**
 * Report list data plugin; query is its entry point and the data set it returns becomes the
 * report's rows.
 */
public class MpsExceptionDetailRptQuery extends AbstractReportListDataPlugin {

  /**
   * Entity holding the calculation detail entries that query reads.
   */
  private static final String MPS_CALC_DETAIL = "mps_calcdetail";

  /**
   * The order of steps matters: the light filter runs on the merged rows because light is computed
   * in buildDataByException rather than selected from the entity, and counting runs last, so count
   * reflects only the rows left after the light filter.
   */
  @Override
  public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
    FilterInfo filterInfo = reportQueryParam.getFilter();

    StringBuilder selectStr = new StringBuilder();
    // Each alias is the column name that buildDataByException later reads with row.get, e.g.
    // origindemanddate is read as demanddate and sexpnumber as spexceptionnumber, so an alias
    // cannot be renamed on one side only.
    selectStr.append("caculatelog caculatelog,");
    selectStr.append("entryentity.material material,");
    selectStr.append("entryentity.parentmaterial parentmaterial,");
    selectStr.append("entryentity.supplydate supplydate,");
    selectStr.append("entryentity.origindemanddate demanddate,");
    selectStr.append("entryentity.supplybillf7 supplybillf7,");
    selectStr.append("entryentity.demandbillf7 demandbillf7,");
    selectStr.append("entryentity.supplybillno supplybillno,");
    selectStr.append("entryentity.billno billno,");
    selectStr.append("entryentity.supplybillid supplybillid,");
    selectStr.append("entryentity.requireoperator operator,");
    selectStr.append("entryentity.billid billid,");
    selectStr.append("entryentity.materialattr materialattr,");
    selectStr.append("entryentity.supplybillentryseq supplybillentryseq,");
    selectStr.append("entryentity.billentryseq billentryseq,");
    selectStr.append("entryentity.bomversion bomversion,");
    selectStr.append("entryentity.supplyqty supplyqty,");
    selectStr.append("entryentity.demandqty demandqty,");
    selectStr.append("entryentity.supplyorg supplyorg,");
    selectStr.append("entryentity.requireorg requireorg,");
    selectStr.append("entryentity.reqpriority reqpriority,");
    selectStr.append("entryentity.suppriority suppriority,");
    selectStr.append("entryentity.supplybilltype supplybilltype,");
    selectStr.append("entryentity.demandbilltype demandbilltype,");
    selectStr.append("entryentity.exceptionnumber exceptionnumber,");
    selectStr.append("entryentity.sexpnumber spexceptionnumber,");
    selectStr.append("entryentity.billentryid billentryid,");
    selectStr.append("entryentity.configuredcode configuredcode,");
    selectStr.append("entryentity.tracknumber tracknumber,");
    selectStr.append("entryentity.suptracknumber suptracknumber,");
    selectStr.append("entryentity.demandproject demandproject,");
    selectStr.append("entryentity.supplyproject supplyproject,");
    selectStr.append("entryentity.demandauxpty demandauxpty,");
    selectStr.append("entryentity.supplyauxpty supplyauxpty,");
    selectStr.append("entryentity.supplybillentryid supplybillentryid,");
    selectStr.append("entryentity.demandwbs demandwbs,");
    selectStr.append("entryentity.supplywbs supplywbs,");
    selectStr.append("entryentity.adjustsuggest adjustsuggest,");
    selectStr.append("entryentity.exception exception,");
    selectStr.append("entryentity.sexpmsg spexception");

    // Precondition: the filter must carry a calclogno object; its number is matched against
    // caculatelog.
    QFilter qFilter = new QFilter("caculatelog", "=",
        filterInfo.getDynamicObject("calclogno").getString("number"));
    // exrowids holds comma-separated entry ids, each parsed with Long.parseLong, so an empty or
    // non-numeric piece, as in "12,,13", throws NumberFormatException.
    String exrowids = filterInfo.getString("exrowids");
    if (StringUtils.isNotBlank(exrowids)) {
      // 按勾选行过滤分录
      qFilter.and(new QFilter("entryentity.id", "",
          Arrays.stream(exrowids.split(",")).map(Long::parseLong).toArray()));
    }
    // No order-by is passed, so rows arrive in query order and only the type sort in mergeRowData
    // orders them.
    DataSet calDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), MPS_CALC_DETAIL,
        selectStr.toString(), new QFilter[]{qFilter}, null);
    // 根据需求供应、异常数据将行数据拆分到异常维度
    DataSet dataSet = mergeRowData(calDataSet);

    // Comma-separated light values chosen in the filter; when blank, no light filtering happens.
    String light = (String) this.getQueryParam().getFilter().getValue("filter_exceptions_light");
    if (StringUtils.isNotBlank(light)) {
      String[] split = light.split(",");
      List<String> lights = new ArrayList<>();
      for (String s : split) {
        if (StringUtils.isNotBlank(s)) {
          // Blank pieces are skipped, e.g. "red,,yellow" yields the expression light = 'red' or
          // light = 'yellow'.
          lights.add(String.format("light = '%s'", s));
        }
      }
      if (!lights.isEmpty()) {
        dataSet = dataSet.filter(String.join(" or ", lights));
      }
    }
    // Counting runs after filtering, so a duplicate removed by the light filter does not raise the
    // count.
    dataSet = distinctWithCount(dataSet);
    return dataSet;
  }

  /**
   * 去重并添加count字段，统计重复次数
   *
   * @param dataSet 原始数据集
   * @return 去重后数据集，并包含count字段。字段顺序与数据集fields一致。
   */
  private DataSet distinctWithCount(DataSet dataSet) {
    // 获取字段信息
    RowMeta rowMeta = dataSet.getRowMeta();
    // This field order drives both the duplicate key and the column order of the result.
    String[] fieldNames = rowMeta.getFieldNames();

    // 用于存储去重后的数据和计数
    Map<String, Integer> countMap = new HashMap<>(2);
    // LinkedHashMap keeps first-seen order, so output rows follow the order in which each distinct
    // row first appeared.
    Map<String, Object[]> distinctData = new LinkedHashMap<>(2); // 保持顺序

    // 遍历数据集，统计重复数据
    DataSet tempDs = dataSet.copy();
    while (tempDs.hasNext()) {
      Row row = tempDs.next();
      StringBuilder keyBuilder = new StringBuilder();
      Object[] values = new Object[fieldNames.length];

      for (int i = 0; i < fieldNames.length; i++) {
        Object value = row.get(fieldNames[i]);
        values[i] = value;
        // The key is the toString of every value concatenated in field order, and a null value
        // adds nothing to it.
        keyBuilder.append(value == null ? "" : value.toString()).append("");
      }

      String key = keyBuilder.toString();

      // 统计重复次数
      countMap.put(key, countMap.getOrDefault(key, 0) + 1);

      // 存储去重后的数据
      if (!distinctData.containsKey(key)) {
        distinctData.put(key, values);
      }
    }
    tempDs.close();
    dataSet.close();

    // 创建新的RowMeta，比原来多一个count字段
    Algo algo = Algo.create(this.getClass().getName());
    List<Field> fields = new ArrayList<>(2);

    // 复制原有字段
    for (String field : fieldNames) {
      fields.add(rowMeta.getField(field));
    }

    // 添加count字段
    fields.add(new Field("count", DataType.IntegerType, true));

    RowMeta newMeta = new RowMeta(fields.toArray(new Field[0]));

    // 构建新的数据集
    DataSetBuilder builder = algo.createDataSetBuilder(newMeta);

    // 将去重后的数据添加到新数据集中
    for (Map.Entry<String, Object[]> entry : distinctData.entrySet()) {
      Object[] oldValues = entry.getValue();
      // One slot longer than the original row, to hold count at the end.
      Object[] newValues = new Object[oldValues.length + 1];

      // 复制原有值
      System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
      // 添加count值
      newValues[oldValues.length] = countMap.get(entry.getKey());

      builder.append(newValues);
    }

    // The result is built in memory from the collected rows.
    return builder.build();
  }

  /**
   * 将行数据转换成列数据
   *
   * @param dataSet 详情数据
   */
  private DataSet mergeRowData(DataSet dataSet) {
    List<Map<String, Object>> dataList = new ArrayList<>(2);
    FilterInfo filterInfo = this.getQueryParam().getFilter();
    // Precondition: calclogno must be present; its creating org selects which exception settings
    // are loaded.
    DynamicObject calcLogNo = filterInfo.getDynamicObject("calclogno");
    Long org = calcLogNo.getLong("createorg.id");
    // Map keyed by exception code; buildDataByException reads isredlight, isyellowlight,
    // description and priority from each value.
    Map<String, JSONObject> exceptionInfoMap = ExceptionUtils.getExceptionInfoMap(org);
    try {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        buildDataByException(row, dataList, exceptionInfoMap);
      }
    } finally {
      // Closes the queried data set even if building a row throws.
      dataSet.close();
    }
    // 行数据根据类型排序，特定类型排在后面
    dataList.sort((map1, map2) -> {
      String type1 = (String) map1.get("type");
      String type2 = (String) map2.get("type");
      // 使用 StringUtils 避免空指针
      if (StringUtils.equals(type1, type2)) {
        return 0;
      }
      // 处理特定值
      if (StringUtils.equals("", type1)) {
        return 1;
      }
      return -1;
    });
    return getReturnData(dataList);
  }

  /**
   * 根据异常编码拼装行数据
   *
   * @param row              行
   * @param dataList         拼装后的行
   * @param exceptionInfoMap 异常数据
   */
  private void buildDataByException(Row row, List<Map<String, Object>> dataList,
      Map<String, JSONObject> exceptionInfoMap) {
    // Dates are formatted as yyyy-MM-dd; a missing demand date becomes an empty string, while a
    // missing supply date becomes null.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    Long material = row.getLong("material");
    Long parentmaterial = row.getLong("parentmaterial");
    String requireBillType = row.getString("demandbillf7");
    String dtype = row.getString("demandbilltype");
    String requireDate =
        row.getDate("demanddate") != null ? sdf.format(row.getDate("demanddate")) : "";
    String supplyBillType = row.getString("supplybillf7");
    String stype = row.getString("supplybilltype");
    String billentryid = row.getString("billentryid");
    String billid = row.getString("billid");
    Long demandWbs = row.getLong("demandwbs");
    String supplybillentryid = row.getString("supplybillentryid");
    String supplybillid = row.getString("supplybillid");
    String supplyDate =
        row.getDate("supplydate") != null ? sdf.format(row.getDate("supplydate")) : null;
    Long supplyWbs = row.getLong("supplywbs");
    // The adjustment suggestion is blanked when it equals the text loaded for resource
    // MpsExceptionDetailRptQuery_1.
    String adjustsuggest =
        ResManager.loadKDString("", "MpsExceptionDetailRptQuery_1",
            "", new Object[0]).equals(row.getString("adjustsuggest"))
            ? ""
            : row.getString("adjustsuggest");
    // For inventory balance demand, bill id and entry id are replaced by concatenated dimensions.
    // Example: requireorg 100, materialattr 10040 and a null configuredcode give "10010040null",
    // because string concatenation turns null into "null".
    boolean isRequireInv = isInvData(requireBillType);
    if (isRequireInv) {
      billid = row.get("requireorg") + "" + row.get("materialattr")
          + "" + row.get("configuredcode");
      billentryid =
          row.get(
              "tracknumber")
              + ""
              + row.get("demandauxpty") + ""
              + row.get("demandproject")
              + ""
              + demandWbs;
    }
    // The same replacement applies on the supply side, using the supply org, track number, aux
    // property, project and WBS.
    boolean isSupplyInv = isInvData(supplyBillType);
    if (isSupplyInv) {
      supplybillid = row.get("supplyorg") + "" + row.get("materialattr")
          + "" + row.get("configuredcode");
      supplybillentryid = row.get("suptracknumber") + ""
          + row.get("supplyauxpty") + ""
          + row.get("supplyproject") + ""
          + supplyWbs;
    }
    String requireKey = String.format("", dtype,
        requireDate, billid, billentryid);
    String supplyKey = String.format("", stype,
        supplyDate, supplybillid, supplybillentryid);

    // Missing quantities are treated as zero.
    BigDecimal supplyQty =
        row.get("supplyqty") == null ? BigDecimal.ZERO : row.getBigDecimal("supplyqty");
    BigDecimal requireQty =
        row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");
    BigDecimal qty = BigDecimal.ZERO;
    // Supply rows show the demand quantity only when it is positive and no larger than the supply
    // quantity. Example: demand 5 and supply 8 give 5; demand 10 and supply 8 give 8; demand 0 and
    // supply 8 give 8.
    if (requireQty.compareTo(supplyQty) <= 0
        && requireQty.compareTo(BigDecimal.ZERO) > 0) {
      qty = requireQty;
    } else {
      qty = supplyQty;
    }

    String exceptionnumber = row.getString("exceptionnumber");
    String exception = row.getString("exception");
    // 需求数据
    if (StringUtils.isNotBlank(exceptionnumber)) {
      // Hyphens are removed, then names are split on CRLF and codes on commas; code i is meant to
      // pair with name i.
      exceptionnumber = exceptionnumber.trim().replace("-", "");
      exception = exception.trim().replace("-", "");
      String[] nameSplit = exception.split("\r\n");
      String[] numberSplit = exceptionnumber.split(",");
      // Alignment when the counts differ: code 113 consumes the next name only if that name equals
      // CODE_113's name, and otherwise gets a blank placeholder. Example: codes 101,113,205 and
      // names A,B (neither equal to that name) align as A, " ", B.
      if (numberSplit.length != nameSplit.length) {
        List<String> alignedNameList = new ArrayList<>(2); // 对齐后的异常名称列表
        int j = 0;
        for (int i = 0; i < numberSplit.length; i++) {
          String currentNum = numberSplit[i];
          // Once the names run out, every remaining code gets a blank placeholder.
          if (j >= nameSplit.length) {
            // 异常名称数组不够（数量小于编码数组），用空格占位
            alignedNameList.add(" ");
          } else if ("113".equals(currentNum)) {
            // 处理113的特殊对齐逻辑
            if (ExceptionInfo.CODE_113.getName().equals(nameSplit[j])) {
              alignedNameList.add(nameSplit[j]);
              j++;
            } else {
              alignedNameList.add(" ");
            }
          } else {
            alignedNameList.add(nameSplit[j]);
            j++;
          }
        }
        nameSplit = alignedNameList.toArray(new String[0]);
      }
      // Only pairs up to the shorter list are emitted, so extra codes or names produce no row.
      int minLen = Math.min(nameSplit.length, numberSplit.length);
      for (int i = 0; i < minLen; i++) {
        // A code with no configured setting yields null here and falls to the empty-light branch
        // below.
        JSONObject jsonObject = exceptionInfoMap.getOrDefault(numberSplit[i], null);
        PutData putData = new PutData();
        putData.key = requireKey;
        putData.date = row.getDate("demanddate");
        // putMapData compares type with its marker literal to decide whether to negate qty.
        putData.type = "";
        putData.billType = dtype;
        putData.billno = row.getString("billno");
        putData.entryseq = row.getString("billentryseq");
        putData.bomversion = row.get("bomversion");
        // Demand rows carry the raw demand quantity, whereas supply rows carry the derived qty
        // above.
        putData.qty = requireQty;
        putData.org = row.get("requireorg");
        putData.material = material;
        putData.parentmaterial = parentmaterial;
        putData.attr = row.get("materialattr");
        putData.tracknumber = row.get("tracknumber");
        putData.project = row.get("demandproject");
        putData.configuredcode = row.get("configuredcode");
        putData.auxpty = row.get("demandauxpty");
        putData.billid = row.get("billid");
        putData.billentity = requireBillType;
        putData.wbs = demandWbs;
        putData.adjustsuggest = adjustsuggest;
        putData.operator = row.get("operator");
        putData.exceptionnumber = numberSplit[i];
        putData.exception = nameSplit[i];
        if (jsonObject != null) {
          // Red wins over yellow, and green applies when neither flag parses as true; a missing
          // flag parses as false.
          putData.light =
              Boolean.parseBoolean(jsonObject.getString("isredlight")
              ) ? "red" : Boolean.parseBoolean(jsonObject.getString("isyellowlight")
              ) ? "yellow" : "green";
          putData.description = jsonObject.getString("description");
          putData.priority = jsonObject.getString("priority");
        } else {
          // With no setting for the code, light is empty, so any non-empty light filter in query
          // drops this row.
          putData.light = "";
          putData.description = "";
          putData.priority = "";
        }
        this.putMapData(putData, dataList);
      }
    }

    // 供应数据
    String spexceptionnumber = row.getString("spexceptionnumber");
    String spexception = row.getString("spexception");
    // Unlike the demand side, supply codes and names are paired by position without alignment, and
    // pairs beyond the shorter list are dropped.
    if (StringUtils.isNotBlank(spexceptionnumber)) {
      spexceptionnumber = spexceptionnumber.trim().replace("-", "");
      spexception = spexception.trim().replace("-", "");
      String[] nameSplit = spexception.split("\r\n");
      String[] numberSplit = spexceptionnumber.split(",");
      int minLen = Math.min(nameSplit.length, numberSplit.length);
      for (int i = 0; i < minLen; i++) {
        JSONObject jsonObject = exceptionInfoMap.getOrDefault(numberSplit[i], null);
        PutData putData = new PutData();
        putData.key = supplyKey;
        putData.date = row.getDate("supplydate");
        putData.type = "";
        putData.billType = stype;
        putData.billno = row.getString("supplybillno");
        putData.entryseq = row.getString("supplybillentryseq");
        putData.bomversion = row.get("bomversion");
        // Uses the derived qty rather than supplyQty.
        putData.qty = qty;
        putData.org = row.get("supplyorg");
        putData.material = material;
        putData.parentmaterial = parentmaterial;
        putData.attr = row.get("materialattr");
        putData.tracknumber = row.get("suptracknumber");
        putData.project = row.get("supplyproject");
        putData.configuredcode = row.get("configuredcode");
        putData.auxpty = row.get("supplyauxpty");
        putData.billid = row.get("supplybillid");
        putData.billentity = supplyBillType;
        putData.wbs = supplyWbs;
        putData.adjustsuggest = adjustsuggest;
        putData.operator = row.get("operator");
        putData.exceptionnumber = numberSplit[i];
        putData.exception = nameSplit[i];
        if (jsonObject != null) {
          putData.light =
              Boolean.parseBoolean(jsonObject.getString("isredlight")
              ) ? "red" : Boolean.parseBoolean(jsonObject.getString("isyellowlight")
              ) ? "yellow" : "green";
          putData.description = jsonObject.getString("description");
          putData.priority = jsonObject.getString("priority");
        } else {
          putData.light = "";
          putData.description = "";
          putData.priority = "";
        }
        this.putMapData(putData, dataList);
      }
    }
  }

  /**
   * Case-insensitive match on the inventory balance bill type; a null bill type gives false.
   */
  private boolean isInvData(String billType) {
    return "im_inv_realbalance".equalsIgnoreCase(billType);
  }

  /**
   * Mutable holder that carries one exception row from buildDataByException to putMapData; the
   * fields are set directly.
   */
  private static class PutData {
    public String key;
    public Date date;
    public String type;
    public Object priority;
    public String billType;
    public String billno;
    public String entryseq;
    public Object bomversion;
    public BigDecimal qty;
    public Object org;
    public Object unit;
    public Object material;
    public Object parentmaterial;
    public Object attr;
    public Object tracknumber;
    public Object project;
    public Object configuredcode;
    public Object auxpty;
    public Object billid;
    public Object billentity;
    public Object wbs;
    public Object exception;
    public Object adjustsuggest;
    public Object operator;
    public Object exceptionnumber;
    public Object light;
    public Object description;
  }

  /**
   * 放入list
   */
  private void putMapData(PutData putData, List<Map<String, Object>> dataList) {
    // A null holder adds nothing to the list.
    if (putData == null) {
      return;
    }
    // When the type matches the marker, qty is negated in place, e.g. 5 becomes -5, so the same
    // holder must not be passed twice.
    boolean isRequire = "".equals(putData.type);
    if (isRequire) {
      putData.qty = BigDecimal.ZERO.subtract(putData.qty);
    }
    // source falls back to billno alone; when both billno and entryseq are non-blank, it is
    // formatted from both.
    String source = putData.billno;
    if (StringUtils.isNotBlank(putData.entryseq)
        && StringUtils.isNotBlank(putData.billno)) {
      source = String.format("", putData.billno, putData.entryseq);
    }
    // getReturnData reads only type, priority, material, operator, exceptionnumber, exception,
    // light and description, so the other entries, including qty and source, never reach the
    // report.
    Map<String, Object> map = new HashMap<>(13);
    map.put("date", putData.date);
    map.put("type", putData.type);
    map.put("priority", putData.priority);
    map.put("billtype", putData.billType);
    map.put("billno", putData.billno);
    map.put("entryseq", putData.entryseq);
    map.put("bomversion", putData.bomversion);
    map.put("qty", putData.qty);
    // useqty is always zero here.
    map.put("useqty", BigDecimal.ZERO);
    map.put("org", putData.org);
    map.put("unit", putData.unit);
    map.put("material", putData.material);
    map.put("parentmaterial", putData.parentmaterial);
    map.put("source", source);
    map.put("materialattribute", putData.attr);
    map.put("configuredcode", putData.configuredcode);
    map.put("tracknumber", putData.tracknumber);
    map.put("project", putData.project);
    map.put("auxpty", putData.auxpty);
    map.put("billid", putData.billid);
    map.put("billentity", putData.billentity);
    map.put("", putData.wbs);
    map.put("adjustsuggest", putData.adjustsuggest);
    map.put("operator", putData.operator);
    map.put("exception", putData.exception);
    map.put("light", putData.light);
    map.put("description", putData.description);
    map.put("exceptionnumber", putData.exceptionnumber);
    dataList.add(map);
  }

  /**
   * 将列数据转成dataset
   */
  private DataSet getReturnData(List<Map<String, Object>> list) {
    // This column order defines the report columns, and it is also the field order
    // distinctWithCount uses for its key, with count appended after it.
    ArrayList<Field> fields = new ArrayList<>();
    fields.add(new Field("type", DataType.StringType, true));
    fields.add(new Field("priority", DataType.StringType, true));
    fields.add(new Field("material", DataType.LongType, true));
    fields.add(new Field("operator", DataType.LongType, true));
    fields.add(new Field("exceptionnumber", DataType.StringType, true));
    fields.add(new Field("exception", DataType.StringType, true));
    fields.add(new Field("light", DataType.StringType, true));
    fields.add(new Field("description", DataType.StringType, true));
    RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
    Algo algo = Algo.create(this.getClass().getName());
    DataSetBuilder builder = algo.createDataSetBuilder(metas);
    for (Map<String, Object> entry : list) {
      // Values are looked up by column name, so a key absent from the map leaves that column null.
      Object[] values = new Object[fields.size()];
      Field[] metaFields = metas.getFields();
      for (int i = 0; i < metaFields.length; i++) {
        values[i] = entry.get(metaFields[i].getName());
      }
      builder.append(values);
    }
    // Returns an in-memory data set with one row per map, in list order.
    return builder.build();
  }

}
