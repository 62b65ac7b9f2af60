/*
 * Builds the data set for an MPS detailed-list report from calculation detail entries of one
 * calculation log and one material. doQuery queries mps_calcdetail, filtered by material attribute
 * and optionally by an exception number. mergeRowData then splits each detail row into a demand
 * part and a supply part and hands each part to putMapData. putMapData folds parts that share a
 * key into one map, summing quantities and joining entry ids. The merged maps are sorted by date,
 * given a running useqty and turned by getReturnData into an in-memory DataSet, after which
 * doQuery can keep only rows with a chosen light count above zero. mergeRowData reads the filter
 * again through getQueryParam rather than from doQuery's param.
 */
package kd.mmc.mps.report.plananalysis;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.ExceptionUtils;
import kd.mpscmm.msplan.reportext.ReportExtBaseQueryPlugin;

public class MpsDetailedListRptQuery extends ReportExtBaseQueryPlugin {

    /**
     * The class name serves as the algo key for the detail query here and again for Algo.create in
     * getReturnData.
     */
    private String algoKey = this.getClass().getName();

    private static final Log logger = LogFactory.getLog(MpsDetailedListRptQuery.class);
    private static final String MPS_CALC_DETAIL = "mps_calcdetail";

    /**
     * Expects the filter fields calclogno, materialnumber and materialattr to be filled, because
     * all three are dereferenced without a null check. The result is the merged, sorted and
     * optionally light-filtered data set, not the raw detail rows.
     */
    public DataSet doQuery(ReportQueryParam param, Object o) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        StringBuilder selectStr = new StringBuilder();
        // Each alias here is the column name that mergeRowData reads back, for example
        // origindemanddate is read as demanddate and sexpnumber as spexceptionnumber. Renaming an
        // alias means changing the matching row.get or row.getString call.
        selectStr.append("caculatelog caculatelog,");
        selectStr.append("entryentity.material material,");
        selectStr.append("entryentity.id entryid,");
        selectStr.append("entryentity.parentmaterial parentmaterial,");
        selectStr.append("entryentity.materialattr materialattr,");
        selectStr.append("entryentity.supplydate supplydate,");
        selectStr.append("entryentity.origindemanddate demanddate,");
        selectStr.append("entryentity.supplybillf7 supplybillf7,");
        selectStr.append("entryentity.demandbillf7 demandbillf7,");
        selectStr.append("entryentity.supplybillno supplybillno,");
        selectStr.append("entryentity.billno billno,");
        selectStr.append("entryentity.supplybillid supplybillid,");
        selectStr.append("entryentity.billid billid,");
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
        //需求明细的异常信息
        selectStr.append("entryentity.exception exception,");
        //供给明细的异常信息
        selectStr.append("entryentity.sexpmsg sexpmsg");
        //设置初始的过滤条件，日志过滤
        QFilter qFilter = new QFilter("caculatelog", "=", filterInfo.getDynamicObject("calclogno").getString("number"));
        //物料条件
        qFilter.and(new QFilter("entryentity.material", "=", filterInfo.getDynamicObject("materialnumber").getPkValue()));
        //物料属性条件
        String materialattr = filterInfo.getString("materialattr");
        // The comma list is split and blank parts are dropped, so "1, ,2" becomes the two values
        // "1" and "2" before they go into the attribute condition.
        String[] attrs = materialattr.split(",");
        attrs = Arrays.stream(attrs).filter(StringUtils::isNotBlank).toArray(String[]::new);
        qFilter.and(new QFilter("entryentity.materialattr", "", attrs));
        //过滤异常信息
        DynamicObject filter_exceptions = filterInfo.getDynamicObject("filter_exceptions");
        QFilter qFilterExceptions = null;
        // The exception condition is optional. When an exception is chosen, an entry matches if
        // either its demand exception number or its supply exception number contains that
        // exception's number as a substring.
        if (filter_exceptions != null) {
            qFilterExceptions = new QFilter("entryentity.exceptionnumber", "like", "%" + filter_exceptions.getString("number") + "%").or(new QFilter("entryentity.sexpnumber", "like", "%" + filter_exceptions.getString("number") + "%"));
        }
        //查询结果集
        DataSet calDataSet = QueryServiceHelper.queryDataSet(algoKey, MPS_CALC_DETAIL, selectStr.toString(), new QFilter[]{qFilter, qFilterExceptions}, null);
        //查询单据体，并且将现存量行合并
        Object unit = filterInfo.getDynamicObject("materialnumber").getDynamicObject("baseunit").getPkValue();
        DataSet dataSet = mergeRowData(calDataSet, unit);
        //异常灯过滤
        String filter_exceptions_light = filterInfo.getString("filter_exceptions_light");
        // The light setting is text that may contain red, yellow or green. Each word found adds a
        // condition on the matching count computed in mergeRowData, for example "red" adds "
        // redlight > 0".
        List<String> filterStrs = new ArrayList<>(2);
        if (StringUtils.isNotBlank(filter_exceptions_light)) {
            if (filter_exceptions_light.contains("red")) {
                filterStrs.add(" redlight > 0");
            }
            if (filter_exceptions_light.contains("yellow")) {
                filterStrs.add(" yellowlight > 0");
            }
            if (filter_exceptions_light.contains("green")) {
                filterStrs.add(" greenlight > 0");
            }
        }
        // With no light chosen, no filter is applied and the merged data set is returned as it is.
        if (filterStrs.size() == 1) {
            dataSet = dataSet.filter(filterStrs.get(0));
        } else if (filterStrs.size() > 1) {
            dataSet = dataSet.filter(String.join("", filterStrs));
        }
        return dataSet;
    }

    /**
     * 合并行数据
     *
     * @param dataSet    待合并的数据集
     * @param unitObject 基本单位
     * @return 合并好的DataSet
     */
    private DataSet mergeRowData(DataSet dataSet, Object unitObject) {
        // 需求数量转为负数，然后累加汇总。供给累加汇总。
        Map<String, Map<String, Object>> dataMap = new HashMap<>();
        // Dates are reduced to day text. A missing demand date becomes an empty string, while a
        // missing supply date stays null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject calcLogNo = filterInfo.getDynamicObject("calclogno");
        // The exception settings are loaded once for the create org of the calculation log and
        // keyed by exception number. Each JSON value's isredlight, isyellowlight and isgreenlight
        // flags drive the light counts below.
        Map<String, JSONObject> exceptionInfoMap = ExceptionUtils.getExceptionInfoMap(calcLogNo.getLong("createorg.id"));
        // The finally block closes the source data set even when reading or merging a row throws.
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long material = row.getLong("material");
                Long parentmaterial = row.getLong("parentmaterial");
                String requireBillType = row.getString("demandbillf7");
                String dtype = row.getString("demandbilltype");
                String requireDate = row.getDate("demanddate") != null ? sdf.format(row.getDate("demanddate")) : "";
                String supplyBillType = row.getString("supplybillf7");
                String stype = row.getString("supplybilltype");
                String billentryid = row.getString("billentryid");
                String billid = row.getString("billid");
                Long demandWbs = row.getLong("demandwbs");
                String supplybillentryid = row.getString("supplybillentryid");
                String supplybillid = row.getString("supplybillid");
                String supplyDate = row.getDate("supplydate") != null ? sdf.format(row.getDate("supplydate")) : null;
                Long supplyWbs = row.getLong("supplywbs");
                //需求异常
                String exception = row.getString("exception");
                String exceptionnumber = row.getString("exceptionnumber");
                // Only non-blank codes are normalized here. A null or blank value passes through,
                // and the later split then yields no codes for it.
                if (StringUtils.isNotBlank(exceptionnumber)) {
                    exceptionnumber = exceptionnumber.trim().replace("-", "").replace("", ",");
                }
                // When the stored suggestion equals the text loaded under resource key
                // MpsDetailedListRptQuery_1, that text is not carried into the report. Any other
                // suggestion is kept as stored.
                String adjustsuggest = ResManager.loadKDString("", "MpsDetailedListRptQuery_1", "", new Object[0]).equals(row.getString("adjustsuggest")) ? "" : row.getString("adjustsuggest");
                //供给异常
                String sexpmsg = row.getString("sexpmsg");
                String spexceptionnumber = row.getString("spexceptionnumber");
                if (StringUtils.isNotBlank(spexceptionnumber)) {
                    spexceptionnumber = spexceptionnumber.trim().replace("-", "").replace("", ",");
                }
                //现存量单据时的处理逻辑
                boolean isRequireInv = isInvData(requireBillType);
                if (isRequireInv) {
                    billid = row.get("requireorg") + "" + row.get("materialattr") + "" + row.get("configuredcode");
                    billentryid = row.get("tracknumber") + "" + row.get("demandauxpty") + "" + row.get("demandproject") + "" + demandWbs;
                }
                boolean isSupplyInv = isInvData(supplyBillType);
                if (isSupplyInv) {
                    supplybillid = row.get("supplyorg") + "" + row.get("materialattr") + "" + row.get("configuredcode");
                    supplybillentryid = row.get("suptracknumber") + "" + row.get("supplyauxpty") + "" + row.get("supplyproject") + "" + supplyWbs;
                }
                String requireKey = String.format("", dtype, requireDate, billid, billentryid);
                String supplyKey = String.format("", stype, supplyDate, supplybillid, supplybillentryid);
                // A null quantity counts as zero, so the comparisons below never see null.
                BigDecimal supplyQty = row.get("supplyqty") == null ? BigDecimal.ZERO : row.getBigDecimal("supplyqty");
                BigDecimal requireQty = row.get("demandqty") == null ? BigDecimal.ZERO : row.getBigDecimal("demandqty");
                //判断需求满足数量
                BigDecimal qty = BigDecimal.ZERO;
                // The satisfied quantity is the demand quantity when it is positive and not above
                // supply; otherwise it is the supply quantity. For example, demand 5 with supply 8
                // gives 5, demand 10 with supply 8 gives 8, and demand 0 with supply 8 gives 8.
                if (requireQty.compareTo(supplyQty) <= 0 && requireQty.compareTo(BigDecimal.ZERO) > 0) {
                    qty = requireQty;
                } else {
                    qty = supplyQty;
                }
                //没有满足数量且有异常编号的行跳过
                if (BigDecimal.ZERO.compareTo(qty) == 0 && !(row.get("exceptionnumber") == null || "".equals(row.getString("exceptionnumber").trim()))) {
                    continue;
                }
                // The demand part is skipped for tmp_safe_inv bills and for demand types equal to
                // the MpsDetailedListRptQuery_0 resource text. The demand bill type must be
                // non-null, since isInvLevelEmptyRequire calls equals on it.
                if (!"tmp_safe_inv".equals(requireBillType) && !isInvLevelEmptyRequire(dtype)) {
                    PutData putData = new PutData();
                    putData.key = requireKey;
                    // When several rows merge under one key, putMapData joins these entry ids with
                    // commas.
                    putData.entryid = row.getString("entryid");
                    putData.date = row.getDate("demanddate");
                    putData.type = "";
                    putData.priority = row.getString("reqpriority");
                    putData.billType = dtype;
                    putData.billno = row.getString("billno");
                    putData.entryseq = row.getString("billentryseq");
                    putData.bomversion = row.get("bomversion");
                    //需求合并是负数
                    putData.qty = requireQty;
                    putData.org = row.get("requireorg");
                    putData.unit = unitObject;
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
                    putData.exception = exception;
                    putData.exceptionnumber = exceptionnumber;
                    // Each comma-separated code is looked up in the exception settings, and every
                    // flag that parses as true adds one to its light. For example, two known codes
                    // that both set isredlight give redlight 2. Codes missing from the settings
                    // are ignored.
                    String[] split = exceptionnumber == null ? new String[0] : exceptionnumber.split(",");
                    for (int i = 0; i < split.length; i++) {
                        JSONObject jsonObject = exceptionInfoMap.getOrDefault(split[i], null);
                        if (jsonObject != null) {
                            putData.redlight = Boolean.parseBoolean(jsonObject.getString("isredlight")) ? putData.redlight + 1 : putData.redlight;
                            putData.yellowlight = Boolean.parseBoolean(jsonObject.getString("isyellowlight")) ? putData.yellowlight + 1 : putData.yellowlight;
                            putData.greenlight = Boolean.parseBoolean(jsonObject.getString("isgreenlight")) ? putData.greenlight + 1 : putData.greenlight;
                        }
                    }
                    putData.adjustsuggest = adjustsuggest;
                    // putMapData drops parts without a date, so a demand row with no demand date
                    // contributes nothing here.
                    putMapData(putData, dataMap);
                }

                // The supply part is added for any supply bill type other than tmp_safe_inv,
                // including a null type.
                if (!"tmp_safe_inv".equals(supplyBillType)) {
                    PutData putData = new PutData();
                    putData.key = supplyKey;
                    putData.entryid = row.getString("entryid");
                    putData.date = row.getDate("supplydate");
                    putData.type = "";
                    putData.priority = row.getString("suppriority");
                    putData.billType = stype;
                    putData.billno = row.getString("supplybillno");
                    putData.entryseq = row.getString("supplybillentryseq");
                    putData.bomversion = row.get("bomversion");
                    //供给合并是正数
                    putData.qty = qty;
                    putData.org = row.get("supplyorg");
                    putData.unit = unitObject;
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
                    // The supply side carries its own exception message and codes, so its light
                    // counts are independent of the demand side.
                    putData.exception = sexpmsg;
                    putData.exceptionnumber = spexceptionnumber;
                    String[] split = spexceptionnumber == null ? new String[0] : spexceptionnumber.split(",");
                    for (int i = 0; i < split.length; i++) {
                        JSONObject jsonObject = exceptionInfoMap.getOrDefault(split[i], null);
                        if (jsonObject != null) {
                            putData.redlight = Boolean.parseBoolean(jsonObject.getString("isredlight")) ? putData.redlight + 1 : putData.redlight;
                            putData.yellowlight = Boolean.parseBoolean(jsonObject.getString("isyellowlight")) ? putData.yellowlight + 1 : putData.yellowlight;
                            putData.greenlight = Boolean.parseBoolean(jsonObject.getString("isgreenlight")) ? putData.greenlight + 1 : putData.greenlight;
                        }
                    }
                    putData.adjustsuggest = adjustsuggest;
                    putMapData(putData, dataMap);
                }
            }
        } finally {
            dataSet.close();
        }
        // HashMap iteration order is unspecified, so the list only gets a meaningful order from
        // the sort that follows.
        List<Map<String, Object>> list = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            list.add(entry.getValue());
        }
        // The sort is by date ascending, and equal dates are ordered by type. Casting and
        // comparing dates is possible because putMapData never stores a map without a date.
        list.sort((map1, map2) ->
        {
            Date date1 = (Date) map1.get("date");
            Date date2 = (Date) map2.get("date");
            String type1 = (String) map1.get("type");
            String type2 = (String) map2.get("type");
            if (date1.after(date2)) {
                return 1;
            }

            if (date1.before(date2)) {
                return -1;
            }
            if (StringUtils.equals(type1, type2)) {
                return 0;
            }

            if (StringUtils.equals("", type1)) {
                return 1;
            }
            return -1;
        });
        BigDecimal useqty;


        //处理useqty
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            if (i == 0) {
                map.put("useqty", map.get("qty"));
            } else {
                useqty = (BigDecimal) list.get(i - 1).get("useqty");
                useqty = useqty.add((BigDecimal) map.get("qty"));
                map.put("useqty", useqty);
            }
        }
        return getReturnData(list);
    }

    /**
     * Case-insensitive match on the current-stock bill entity; a null bill type gives false.
     */
    private boolean isInvData(String billType) {
        return "im_inv_realbalance".equalsIgnoreCase(billType);
    }

    /**
     * The demand type is compared with the text loaded under resource key
     * MpsDetailedListRptQuery_0. It must not be null, because equals is called on it.
     */
    private boolean isInvLevelEmptyRequire(String dType) {
        return dType.equals(ResManager.loadKDString("", "MpsDetailedListRptQuery_0", "", new Object[0]));
    }

    /**
     * Holds one demand or supply side of a detail row before it is merged. Most fields map to
     * same-named columns in putMapData, but attr is stored as materialattribute and billType as
     * billtype.
     */
    private static class PutData {
        public String key;
        public String entryid;
        public Date date;
        public String type;
        public String priority;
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
        public Object exceptionnumber;

        //灯数量
        public int redlight = 0;
        public int yellowlight = 0;
        public int greenlight = 0;
    }

    /**
     * The first part for a key creates a map with every report column and useqty zero. Later parts
     * with the same key only add their qty and append their entry id, so the other columns keep
     * the first part's values. For example, entry ids 11 and 12 merge to "11,12". A null part or a
     * part without a date is ignored.
     */
    private void putMapData(PutData putData, Map<String, Map<String, Object>> dataMap) {
        if (putData == null || putData.date == null) {
            return;
        }
        Map<String, Object> map = dataMap.get(putData.key);
        // When isRequire holds, the quantity is negated in place on putData before it is stored or
        // summed, so 5 becomes -5.
        boolean isRequire = "".equals(putData.type);
        if (isRequire) {
            putData.qty = BigDecimal.ZERO.subtract(putData.qty);
        }
        // Source falls back to the bill number alone when either the entry sequence or the bill
        // number is blank.
        String source = putData.billno;
        if (StringUtils.isNotBlank(putData.entryseq) && StringUtils.isNotBlank(putData.billno)) {
            source = String.format("", putData.billno, putData.entryseq);
        }
        if (map == null) {
            map = new HashMap<>(13);
            map.put("date", putData.date);
            map.put("entryid", putData.entryid);
            map.put("type", putData.type);
            map.put("priority", putData.priority);
            map.put("billtype", putData.billType);
            map.put("billno", putData.billno);
            map.put("entryseq", putData.entryseq);
            map.put("bomversion", putData.bomversion);
            map.put("qty", putData.qty);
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
            map.put("exception", putData.exception);
            map.put("exceptionnumber", putData.exceptionnumber);
            map.put("redlight", putData.redlight);
            map.put("yellowlight", putData.yellowlight);
            map.put("greenlight", putData.greenlight);
            map.put("adjustsuggest", putData.adjustsuggest);
            dataMap.put(putData.key, map);
        } else {
            // Adds the incoming quantity to the stored one, for example a stored 4 plus an
            // incoming -3 gives 1.
            BigDecimal qty = putData.qty.add((BigDecimal) map.get("qty"));
            map.put("qty", qty);
            map.put("entryid", map.get("entryid") + "," + putData.entryid);
        }
    }

    /**
     * Defines a fixed, all-nullable schema and copies each map into one row by looking up every
     * field name as a map key. Missing keys yield null. Values must match the declared types, for
     * example Long for org, material and the other Long columns.
     */
    private DataSet getReturnData(List<Map<String, Object>> list) {
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("date", DataType.DateType, true));
        fields.add(new Field("type", DataType.StringType, true));
        fields.add(new Field("entryid", DataType.StringType, true));
        fields.add(new Field("priority", DataType.StringType, true));
        fields.add(new Field("billtype", DataType.StringType, true));
        fields.add(new Field("billno", DataType.StringType, true));
        fields.add(new Field("entryseq", DataType.StringType, true));
        fields.add(new Field("bomversion", DataType.LongType, true));
        fields.add(new Field("unit", DataType.LongType, true));
        fields.add(new Field("qty", DataType.BigDecimalType, true));
        fields.add(new Field("useqty", DataType.BigDecimalType, true));
        fields.add(new Field("org", DataType.LongType, true));
        fields.add(new Field("material", DataType.LongType, true));

        fields.add(new Field("parentmaterial", DataType.LongType, true));

        fields.add(new Field("source", DataType.StringType, true));
        fields.add(new Field("materialattribute", DataType.StringType, true));
        fields.add(new Field("configuredcode", DataType.LongType, true));
        fields.add(new Field("tracknumber", DataType.LongType, true));
        fields.add(new Field("project", DataType.LongType, true));
        fields.add(new Field("auxpty", DataType.LongType, true));
        fields.add(new Field("billid", DataType.StringType, true));
        fields.add(new Field("billentity", DataType.StringType, true));
        fields.add(new Field("", DataType.LongType, true));
        fields.add(new Field("exception", DataType.StringType, true));
        fields.add(new Field("exceptionnumber", DataType.StringType, true));
        fields.add(new Field("redlight", DataType.IntegerType, true));
        fields.add(new Field("yellowlight", DataType.IntegerType, true));
        fields.add(new Field("greenlight", DataType.IntegerType, true));
        fields.add(new Field("adjustsuggest", DataType.StringType, true));
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        // Uses the same algo key as the detail query in doQuery.
        Algo algo = Algo.create(algoKey);
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        for (Map<String, Object> entry : list) {
            Object[] values = new Object[fields.size()];
            Field[] field = metas.getFields();
            // Values follow the RowMeta field order, so column order is set by the fields list
            // above, not by the map.
            for (int i = 0; i < field.length; i++) {
                values[i] = entry.get(field[i].getName());
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * Names the report entity that this query plugin serves.
     */
    public String getReportEntity(ReportQueryParam queryParam) {
        return "mps_detailedlist_rpt";
    }
}
