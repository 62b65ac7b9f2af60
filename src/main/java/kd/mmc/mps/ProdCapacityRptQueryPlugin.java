package kd.mmc.mps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 产能报表数据查询
 */
public class ProdCapacityRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final String ALGO_KEY = ProdCapacityRptQueryPlugin.class.getName();
    static final String SHOW_DATE_COLUMNS = "showDateColumns";
    private static final String DATE_COLUMN_PRE_FIX = "date";
    /**
     * D/E行过滤：%1$s为逗号拼接的id列表字段，%2$s须是其中完整的一项
     */
    private static final String DE_LIST_FILTER = "(%1$s = '%2$s' or %1$s like '%2$s,%%' or %1$s like '%%,%2$s,%%' "
            + "or %1$s like '%%,%2$s') and (type ='D' or type ='E') ";

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> columnList = super.getColumns(columns);
        String showDateColumnStr = (String) this.getQueryParam().getCustomParam().get(SHOW_DATE_COLUMNS);
        if (StringUtils.isBlank(showDateColumnStr)) {
            return columnList;
        }
        List<String> showDateColumns = (List<String>) SerializationUtils.deSerializeFromBase64(showDateColumnStr);
        List<ReportColumn> dateColumns = new ArrayList<>(2);
        for (String dateStr : showDateColumns) {
            dateColumns.add(this.createReportColumn(dateStr));
        }
        columns.addAll(dateColumns);
        return columns;
    }

    private ReportColumn createReportColumn(String dateStr) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(parseDateFieldKey(dateStr));
        reportColumn.setCaption(new LocaleString(dateStr));
        reportColumn.setFieldType("decimal");
        return reportColumn;
    }

    protected static String parseDateFieldKey(String dateStr) {
        String fieldKey = dateStr.replace("/", "");
        return DATE_COLUMN_PRE_FIX + fieldKey;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        List<String> showDateColumns = this.getShowDateColumns();
        String showDataColumnStr = SerializationUtils.serializeToBase64(showDateColumns);
        queryParam.getCustomParam().put(SHOW_DATE_COLUMNS, showDataColumnStr);

        QFilter[] filters = this.buildFilter(queryParam);


        // 排产物料基本信息
        DataSet dataSet = this.queryProjectAndLineTagGroupData(filters);
        // cap
        Map<String, BigDecimal> capacityMap = queryCapacityMap(filters);
        dataSet = dataSet.groupBy(this.getDataSetFields(dataSet, "workcenter")).reduceGroup(
                new ProdCapacityTypeReduceFunction(dataSet.getRowMeta(), capacityMap));


        // 汇总行 产能工时
        DataSet projectAndWorkCenterDataSet = this.queryProjectAndWorkCenterGroupData(filters);
        dataSet = dataSet.leftJoin(projectAndWorkCenterDataSet)
                .on("metrictype", "metrictype")
                .on("metricdefine", "metricdefine")
                .on("workcenter", "workcenter")
                .select(this.getDataSetFields(dataSet),
                        this.getDataSetFields(projectAndWorkCenterDataSet,"metrictype","metricdefine", "workcenter"))
                .finish();
        // 当日产能
        dataSet = dataSet.addField("hourbyday * capbyhour", "capbyday");
        // 当月产能
        dataSet = dataSet.addField("capbyday * 25", "capbymonth");
        // 计算项目-产线当月最大产能
        dataSet = dataSet.groupBy(new String[]{"metrictype", "metricdefine", "linetag"}).reduceGroup(
                new ProdCapacityMaxMonthCapReduceFunction(dataSet.getRowMeta()));

        // 处理日期资料
        if (!showDateColumns.isEmpty()) {
            DataSet dateColumnData = this.queryDateColumnData(filters);
            dateColumnData = dateColumnData.groupBy(new String[]{"metrictype", "metricdefine", "linetag"})
                    .reduceGroup(new ProdCapacityDateColReduceFunction(showDateColumns,getAssessType()));
            dataSet = dataSet.leftJoin(dateColumnData)
                    .on("metrictype", "metrictype")
                    .on("metricdefine", "metricdefine")
                    .on("linetag", "linetag")
                    .on("workcenter", "workcenter")
                    .on("type","type")
                    .select(this.getDataSetFields(dataSet),
                            this.getDataSetFields(dateColumnData, "metrictype", "metricdefine", "linetag", "workcenter","type"))
                    .finish();
        }


        String[] dataSetFields = this.getDataSetFields(dataSet);
        // 动态日期列字段
        List<String> dateFields = new ArrayList<>(2);
        for (int i = 0; i < dataSetFields.length; i++) {
            String dataSetField = dataSetFields[i];
            // 仅对动态日期字段执行计算
            if (dataSetField.contains(DATE_COLUMN_PRE_FIX) && !dataSet.getRowMeta().getDataType(i).equals(DataType.DateType)) {
                dateFields.add(dataSetField);
            }
        }


        dataSet = dataSet.select(String.format("%s,0L as %s,' ' as %s ,' ' as %s",
                String.join(",", dataSet.getRowMeta().getFieldNames()),"prodline","orgfilterstr","workfilterstr"));

        Algo prodcaprpt = Algo.create("prodcaprpt");


        DataSetBuilder dataSetBuilder = prodcaprpt.createDataSetBuilder(dataSet.getRowMeta());
        DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());

        DataEntityPropertyCollection properties = collection.getDynamicObjectType().getProperties();
        //要处理的D组数据

       Map<Long,List<DynamicObject>>  dcollect = collection.stream().filter(c->StringUtils.isBlank(c.getString("linetag")) && c.getString("type").equals("D")).collect(Collectors.groupingBy(c->c.getLong("metricdefine")));
        Map<Long,List<DynamicObject>> ecollect = collection.stream().filter(c->StringUtils.isBlank(c.getString("linetag"))  && c.getString("type").equals("E")).collect(Collectors.groupingBy(c->c.getLong("metricdefine")));

       Map<String,List<DynamicObject>> ddcollect = collection.stream().filter(c->StringUtils.isNotBlank(c.getString("linetag"))  &&  c.getString("type").equals("D")).collect(Collectors.groupingBy(c->c.getString("linetag")));
        Map<String,List<DynamicObject>> eecollect = collection.stream().filter(c->StringUtils.isNotBlank(c.getString("linetag")) &&  c.getString("type").equals("E")).collect(Collectors.groupingBy(c->c.getString("linetag")));

        Map<String,List<DynamicObject>> aacollect = collection.stream().filter(c->StringUtils.isNotBlank(c.getString("linetag"))  && c.getString("type").equals("A")).collect(Collectors.groupingBy(c->c.getString("linetag")));

        Map<Long,List<DynamicObject>> acollect = collection.stream().filter(c->StringUtils.isBlank(c.getString("linetag"))   && c.getString("type").equals("A")).collect(Collectors.groupingBy(c->c.getLong("metricdefine")));


        this.buildProjectRate(dcollect,acollect,collection,dataSetBuilder,dateFields);
        this.buildProjectRate(ecollect,acollect,collection,dataSetBuilder,dateFields);

        this.buildLineRate(ddcollect,aacollect,collection,dataSetBuilder,dateFields);
        this.buildLineRate(eecollect,aacollect,collection,dataSetBuilder,dateFields);
        Map<Long, Long> lineMap = this.getProdLineMap(collection);
        for (DynamicObject dynamicObject : collection) {

            long metricDefine = dynamicObject.getLong("metricdefine");

            if(lineMap.containsKey(metricDefine)){
                dynamicObject.set("prodline",lineMap.get(metricDefine));
            }

            List<Object> values = new ArrayList<>(2);
            for (IDataEntityProperty property : properties) {
                values.add(dynamicObject.get(property.getName()));
            }
            dataSetBuilder.append(values.toArray());

        }

        DataSet finaldataset = this.excuteFilter(queryParam,dataSetBuilder.build().distinct(), collection);
        return finaldataset.orderBy(new String[]{"metrictype", "metricdefine", "linetag", "workcenter desc", "type", "requireorg"});
    }

    private Map<Long, Long> getProdLineMap(DynamicObjectCollection collection) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_producthierarchy");

        IDataEntityProperty property = dataEntityType.findProperty("dji_project");

        if(property!=null){

            Set<Long> collect = collection.stream().map(d -> d.getLong("metricdefine")).collect(Collectors.toSet());

            QFilter filter = new QFilter("dji_project","in",collect);
            filter.and("productdefinition.number","=","SALEABLE");
            Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("bd_producthierarchy", filter.toArray());

            Map<Long,String>  projectMap = new HashMap<>(2);
            for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : dyMap.entrySet()) {
                DynamicObject value = objectDynamicObjectEntry.getValue();
                long project = value.getDynamicObject("dji_project").getLong("id");
                String longnumber = value.getString("longnumber");
                if(longnumber.contains("!")){
                    String[] splits = longnumber.split("!");
                    if(splits.length>4){
                        int index = splits.length-5;
                        String split = splits[index];
                        projectMap.put(project,split);
                    }

                }
            }

            Set<String> numbers = projectMap.entrySet().stream().map(e->e.getValue()).collect(Collectors.toSet());

            Map<Object, DynamicObject> prodMap = BusinessDataServiceHelper.loadFromCache("bd_producthierarchy", "id,number",new QFilter("number","in",numbers).toArray());

            Map<String, Long>  prodIdByNumber = prodMap.entrySet().stream().collect(Collectors.toMap(p -> p.getValue().getString("number"), p -> p.getValue().getLong("id")));

            return   projectMap.entrySet().stream().collect(Collectors.toMap(p->p.getKey(),p->prodIdByNumber.get(p.getValue())));

        }
        return new HashMap<>(2);
    }

    private void buildLineRate(Map<String, List<DynamicObject>> ddcollect, Map<String, List<DynamicObject>> aacollect, DynamicObjectCollection collection, DataSetBuilder dataSetBuilder, List<String> dateFields) {
        for (Map.Entry<String, List<DynamicObject>> rateEntry : ddcollect.entrySet()) {
            Map<String, BigDecimal[]> valuemap = new HashMap<>(2);
            List<DynamicObject> demandRows = aacollect.get(rateEntry.getKey());
            Set<String> rorgs = demandRows.stream().map(d -> d.getString("requireorg")).collect(Collectors.toSet());
            Set<String> works = demandRows.stream().map(d -> d.getString("workcenter")).collect(Collectors.toSet());
            for (String dateField : dateFields) {
                List<DynamicObject> collect = rateEntry.getValue().stream().filter(rateRow -> {
                    return demandRows.stream().anyMatch(d -> d.get("requireorg").equals(rateRow.get("requireorg")) && d.get("metricdefine").equals(rateRow.get("metricdefine")) && d.getBigDecimal(dateField).compareTo(BigDecimal.ZERO) > 0);
                }).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    BigDecimal value = collect.stream().map(s -> s.getBigDecimal(dateField)).reduce(BigDecimal::add).get();
                    valuemap.put(dateField,new BigDecimal[]{value});
                }else{
                    valuemap.put(dateField,new BigDecimal[]{BigDecimal.ZERO});
                }
            }
            for (DynamicObject dynamicObject : rateEntry.getValue()) {
                for (String dateField : dateFields) {
                    boolean zeroDemand = demandRows.stream().anyMatch(d -> d.get("requireorg").equals(dynamicObject.get("requireorg")) && d.get("metricdefine").equals(dynamicObject.get("metricdefine")) && d.getBigDecimal(dateField).compareTo(BigDecimal.ZERO) == 0);
                    if (zeroDemand) {
                        dynamicObject.set(dateField, BigDecimal.ZERO);
                    } else {
                        dynamicObject.set(dateField, valuemap.get(dateField)[0]);
                    }
                }
                dynamicObject.set("orgfilterstr",String.join(",",rorgs));
                dynamicObject.set("workfilterstr",String.join(",",works));
                dynamicObject.set("requireorg", null);
                dynamicObject.set("mstandardcap", null);
            }

        }
    }

    private void buildProjectRate(Map<Long, List<DynamicObject>> dcollect, Map<Long, List<DynamicObject>> acollect, DynamicObjectCollection collection, DataSetBuilder dataSetBuilder, List<String> dateFields) {
        for (Map.Entry<Long, List<DynamicObject>> rateEntry : dcollect.entrySet()) {
            Map<String, BigDecimal[]> valuemap = new HashMap<>(2);
            List<DynamicObject> demandRows = acollect.get(rateEntry.getKey());
            Set<String> rorgs = demandRows.stream().map(d -> d.getString("requireorg")).collect(Collectors.toSet());
            Set<String> works = demandRows.stream().map(d -> d.getString("workcenter")).collect(Collectors.toSet());

            Object requireorg = rateEntry.getValue().stream().map(d -> d.get("requireorg")).collect(Collectors.toSet()).stream().findFirst().get();

            for (String dateField : dateFields) {
                List<DynamicObject> collect = rateEntry.getValue().stream().filter(d->d.get("requireorg").equals(requireorg)).filter(rateRow -> {
                    return demandRows.stream().anyMatch(d -> d.get("requireorg").equals(rateRow.get("requireorg")) && d.getBigDecimal(dateField).compareTo(BigDecimal.ZERO) > 0);
                }).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(collect)) {
                    BigDecimal value = collect.stream().map(s -> s.getBigDecimal(dateField)).reduce(BigDecimal::add).get();
                    valuemap.put(dateField, new BigDecimal[]{value});
                }else{
                    valuemap.put(dateField,new BigDecimal[]{BigDecimal.ZERO});
                }
            }
            for (DynamicObject dynamicObject : rateEntry.getValue()) {
                for (String dateField : dateFields) {
                    boolean zeroDemand =  demandRows.stream().anyMatch(d -> d.get("requireorg").equals(dynamicObject.get("requireorg")) && d.get("workcenter").equals(dynamicObject.get("workcenter"))  &&  d.getBigDecimal(dateField).compareTo(BigDecimal.ZERO) == 0);

                    if(zeroDemand){
                        dynamicObject.set(dateField, BigDecimal.ZERO);
                    }else{

                        dynamicObject.set(dateField, valuemap.get(dateField)[0]);
                    }
                }
                dynamicObject.set("orgfilterstr",String.join(",",rorgs));
                dynamicObject.set("workfilterstr",String.join(",",works));
                dynamicObject.set("requireorg", null);
                dynamicObject.set("mstandardcap", null);
            }

        }
    }

    private DataSet excuteFilter(ReportQueryParam queryParam, DataSet dataSet,DynamicObjectCollection collection) {
        FilterInfo filterInfo = queryParam.getFilter();

        // 指标类型过滤
        String metricType = filterInfo.getString("f_metrictype");
        if (StringUtils.isNotBlank(metricType)) {
            dataSet = dataSet.filter(String.format("metrictype = '%s'", metricType));
        }


        DynamicObject metricDefine = filterInfo.getDynamicObject("f_metricdefine");
        if (metricDefine != null) {
            dataSet = dataSet.filter(String.format("metricdefine = %s", metricDefine.getPkValue()));
        }

        DynamicObject requireOrg = filterInfo.getDynamicObject("f_requireorg");
        if (requireOrg != null) {
            //非DE类型
          DataSet d1 =  dataSet.filter(String.format("requireorg = %s and type !='D' and type !='E' ", requireOrg.getPkValue()));
          DataSet d2 = dataSet.filter(String.format(DE_LIST_FILTER, "orgfilterstr", requireOrg.getPkValue()));
            dataSet = d1.union(d2);
        }



        DynamicObject workCenter = filterInfo.getDynamicObject("f_workcenter");
        if (workCenter != null) {
            //非DE类型
            DataSet d1 =  dataSet.filter(String.format("workcenter = %s and type !='D' and type !='E' ", workCenter.getPkValue()));
            DataSet d2 = dataSet.filter(String.format(DE_LIST_FILTER, "workfilterstr", workCenter.getPkValue()));
            dataSet = d1.union(d2);

        }

        return dataSet;
    }

    private DataSet buildRateDataSet(String ratefilterstr, String filterstr, String[] groupFields, DataSet dataSet) {
        String[] dataSetFields = this.getDataSetFields(dataSet);
        DataSet filter2 = dataSet.filter(ratefilterstr);
        GroupbyDataSet groupbyDataSet = filter2.groupBy(groupFields);
        List<String> fields2 = new ArrayList<>(2);
        for (String dataSetField : dataSetFields) {
            for (String groupField : groupFields) {
                if(groupField.equals(dataSetField)){
                    fields2.add(dataSetField);
                }
            }

            if (dataSetField.contains(DATE_COLUMN_PRE_FIX)) {
                fields2.add(dataSetField);
                groupbyDataSet = groupbyDataSet.sum(dataSetField, dataSetField);
            }
        }

        DataSet rateset = groupbyDataSet.finish().select(fields2.toArray(new String[fields2.size()]));


        for (String groupField : groupFields) {
            fields2.remove(groupField);
        }
        JoinDataSet joinDataSet = dataSet.filter(ratefilterstr).leftJoin(rateset);
        for (String groupField : groupFields) {
            joinDataSet.on(groupField,groupField);
        }
        DataSet unrateset = dataSet.filter(filterstr);
        String[] fields = fields2.toArray(new String[fields2.size()]);

        rateset = joinDataSet.select(getDataSetFields(unrateset, fields), fields).finish();

        return unrateset.union(rateset);
    }

    /**
     * 查询日期列对应的数据
     *
     * @param filters 过滤条件
     * @return db数据集
     */
    private DataSet queryDateColumnData(QFilter[] filters) {

        List<String> selectFields = new ArrayList<>();
        selectFields.add("entryentity.metrictype as metrictype");
        selectFields.add("entryentity.metricdefine as metricdefine");
        selectFields.add("entryentity.linetag as linetag");
        selectFields.add("entryentity.workcenter as workcenter");
        selectFields.add("entryentity.orderdate as orderdate");
        selectFields.add("entryentity.planqty as planqty");
        selectFields.add("entryentity.year as year");
        selectFields.add("entryentity.month as month");
        selectFields.add("entryentity.week as week");
        selectFields.add("entryentity.supplydate as supplydate");
        selectFields.add("entryentity.availableqty as availableqty");
        selectFields.add("entryentity.maxqty as maxqty");
        DataSet dataSet =  QueryServiceHelper.queryDataSet(ALGO_KEY, "mps_capassess_detail", String.join(",", selectFields), filters, null);

        return dataSet.distinct();
    }

    // 查询mps_capassess_detail单据体的产能工时:
    // key=metrictype+metricdefine+linetag+workcenter,value=工作中心产能;key=metrictype+metricdefine+linetag,value=产线产能合计
    private Map<String, BigDecimal> queryCapacityMap(QFilter[] filters) {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("entryentity.metrictype as metrictype");
        selectFields.add("entryentity.metricdefine as metricdefine");
        selectFields.add("entryentity.linetag as linetag");
        selectFields.add("entryentity.workcenter as workcenter");
        selectFields.add("entryentity.wccapbyhour as wccapbyhour");

        DataSet dataSet =  QueryServiceHelper.queryDataSet(ALGO_KEY, "mps_capassess_detail", String.join(",", selectFields), filters, null);
        dataSet = dataSet.distinct();

        Map<String, BigDecimal> capacityMap = new HashMap<>(16);

        for (Row row : dataSet) {
            String metricType = row.getString("metrictype") == null ? "" : row.getString("metrictype");
            Long metricDefine = row.getLong("metricdefine") == null ? 0L : row.getLong("metricdefine");
            String lineTag = row.getString("linetag") == null ? "" : row.getString("linetag");
            Long workCenter = row.getLong("workcenter")  == null ? 0L : row.getLong("workcenter");
            BigDecimal wcCapByHour = row.getBigDecimal("wccapbyhour") == null ? BigDecimal.ZERO : row.getBigDecimal("wccapbyhour");

            String mapKey = metricType + '\u0001' +metricDefine + '\u0001' + lineTag + '\u0001' +workCenter;
            capacityMap.put(mapKey, wcCapByHour);

            mapKey = metricType + '\u0001' + metricDefine + '\u0001' + lineTag;
            BigDecimal totalCap = capacityMap.getOrDefault(mapKey, BigDecimal.ZERO);
            totalCap = totalCap.add(wcCapByHour);
            capacityMap.put(mapKey, totalCap);
        }
        return capacityMap;
    }


    /**
     * 查询项目-工作中心计算数据
     *
     * @param filters 过滤条件
     * @return db数据集
     */
    private DataSet queryProjectAndWorkCenterGroupData(QFilter[] filters) {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("entryentity.metrictype as metrictype");
        selectFields.add("entryentity.metricdefine as metricdefine");
        selectFields.add("entryentity.workcenter as workcenter");
        selectFields.add("entryentity.factype as factype");
        selectFields.add("entryentity.factory as factory");
        selectFields.add("entryentity.personcost as personcost");
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "mps_capassess_detail", String.join(",", selectFields), filters, null);
        return dataSet.distinct();
    }

    /**
     * 查询项目-产线计算数据
     *
     * @param filters 过滤条件
     * @return db数据集
     */
    private DataSet queryProjectAndLineTagGroupData(QFilter[] filters) {
        List<String> selectFields = new ArrayList<>();
        selectFields.add("entryentity.metrictype as metrictype");
        selectFields.add("entryentity.metricdefine as metricdefine");
        selectFields.add("entryentity.linetag as linetag");
        selectFields.add("entryentity.mstandardcap as mstandardcap");
        selectFields.add("entryentity.requireorg as requireorg");
        selectFields.add("entryentity.workcenter as workcenter");


        DataSet dataSet =  QueryServiceHelper.queryDataSet(ALGO_KEY, "mps_capassess_detail", String.join(",", selectFields), filters, null);
        return dataSet.distinct();
    }



    private String[] getDataSetFields(DataSet dataSet, String... excludeFields) {
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        if (excludeFields.length == 0) {
            return fieldNames;
        }

        Set<String> excludeFieldSet = new HashSet<>(excludeFields.length);
        excludeFieldSet.addAll(Arrays.asList(excludeFields));

        List<String> fieldList = new ArrayList<>(fieldNames.length);
        for (String field : fieldNames) {
            if (!excludeFieldSet.contains(field)) {
                fieldList.add(field);
            }
        }

        return fieldList.toArray(new String[0]);
    }

    /**
     * 构建过滤条件
     * @param queryParam queryParam
     */
    private QFilter[] buildFilter(ReportQueryParam queryParam) {
        List<QFilter> filterList = new ArrayList<>();

        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject assLog = filterInfo.getDynamicObject("f_capasslog");
        if (assLog != null) {
            filterList.add(new QFilter("runlog", "=", assLog.getPkValue()));
        }

        // 仅取有工作中心的分录
        filterList.add(new QFilter("entryentity.workcenter", ">", 0L));


        return filterList.toArray(new QFilter[0]);
    }

    /**
     * 获取日期列
     * @return  日期列
     */
    private List<String> getShowDateColumns() {
        // 按月评估取18个月份日期列，其他按周取78个周日期列
        final List<String> dateColumnList = new ArrayList<>(128);


        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject capAssLog = filterInfo.getDynamicObject("f_capasslog");
        if (capAssLog == null) {
            return dateColumnList;
        }

        Date planDate = capAssLog.getDate("plandate");
        if (planDate == null) {
            return dateColumnList;
        }

        String assessType = getAssessType();
        int maxCols = "M".equals(assessType) ? 18 : 78;
        int step = "M".equals(assessType) ? Calendar.MONTH : Calendar.WEEK_OF_YEAR;

        // 从计划日期开始
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planDate);
        // 清除时分秒
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // 一周的第一天是星期一
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        if ("M".equals(assessType)) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        for (int i = 0; i < maxCols; i++) {
            String dateStr = format.format(calendar.getTime());
            dateColumnList.add(dateStr);
            calendar.add(step, 1);
        }

        return dateColumnList;
    }


    /**
     * 获取评估类型
     *
     * @return 评估类型
     */
    private String getAssessType() {
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject capAssLog = filterInfo.getDynamicObject("f_capasslog");
        // 默认按月评估
        if (capAssLog == null) {
            return "M";
        }
        String assessType = capAssLog.getString("assesstype");
        return StringUtils.isBlank(assessType) ? "M" : assessType;
    }
}
