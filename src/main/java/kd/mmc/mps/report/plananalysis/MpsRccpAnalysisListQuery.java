/*
 * Builds the period-level rough-cut capacity report for one calculation log. It expands the plan
 * display periods from the filter, then finds the log's bill number and organization. It reads
 * that bill's allocation detail rows and daily capacity rows within the periods' overall date
 * span. buildAllResCapa combines a copy of the detail rows, the capacity rows and the work
 * calendar into capacity and load hours per resource and per day.
 * CalcCycleMaxValueReduceGroupFunction then turns the detail rows, the period ranges and those
 * daily figures into the result, which is cached for an hour and can be registered for a chart.
 * Missing inputs give an empty seven-column data set, and a log without detail rows gives one
 * all-zero row per period.
 */
package kd.mmc.mps.report.plananalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.plan.MpsPlanCacheManager;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planscheme.PlanPeriodHelper;

/**
 * 粗能力分析表 - 以周期维度提供数据
 */

public class MpsRccpAnalysisListQuery extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(MpsRccpAnalysisListQuery.class);

    /**
     * Key for every Algo data set and query made here, so all of them are tagged with this class's
     * name.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Both the entryentity allocation rows and the cap_entryentity capacity rows are queried from
     * the detail entity, matched to a log by billno.
     */
    private static final String RCCP_CALCULATE_LOG = "rccp_calculate_log";
    private static final String RCCP_CALCULATE_DETAIL = "rccp_allocation_detail";
    private static final String F_OUTLOOK = "outlook";
    private static final String F_PLANDATE = "plandate";
    private static final String F_PLANORG = "planorg";

    /**
     * Custom report parameter; a non-empty String value becomes the key under which the cached
     * result id is stored for chart reuse.
     */
    public static final String CHART_REQ_ID_KEY = "rccpAnalysisChartReqId";
    /**
     * Capacity and load values are read as seconds and divided by this to get hours.
     */
    private static final BigDecimal SECONDS_PER_HOUR = new BigDecimal(3600);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();

        // A missing or zero log id means there is nothing to analyze; empty results skip caching
        // and chart registration.
        Long logId = filter.getLong("calculatelogx");
        if (logId == null || logId == 0) {
            return buildEmptyDataSet();
        }

        // 展开计划展示期，确定查询日期范围
        List<PlanPeriod> planPeriods = getPlanPeriods(filter);
        // getPlanPeriods returns null for a missing outlook, a missing plan date or no periods,
        // and throws when the helper reports failure.
        if (planPeriods == null || planPeriods.isEmpty()) {
            return buildEmptyDataSet();
        }

        QFilter logFilter = new QFilter("id", "=", logId);
        String calculatelogNumber = null;
        Long createOrgId = null;
        // Only the first matching log row is read; its number links the log to the detail bill's
        // billno, and its createorg is the fallback organization.
        try (DataSet logDs = QueryServiceHelper.queryDataSet(algoKey, RCCP_CALCULATE_LOG,
                "number,createorg", logFilter.toArray(), null)) {
            if (logDs.hasNext()) {
                Row logRow = logDs.next();
                calculatelogNumber = logRow.getString("number");
                createOrgId = logRow.getLong("createorg");
            }
        }
        if (StringUtils.isBlank(calculatelogNumber)) {
            logger.warn("MpsRccpAnalysisListQuery: rccp_calculate_log not found for logId={}", logId);
            return buildEmptyDataSet();
        }
        // Decides which organization's work calendar marks non-working days.
        Long orgId = getOrgId(filter, createOrgId);

        // 从计划展示期推算查询日期范围（startDate = 所有期间 startDate 的最小值，endDate = 所有期间 endDate 的最大值）
        Date startDate = null;
        Date endDate = null;
        // The query window spans all periods. Example: periods covering day 1 to day 7 and day 8
        // to day 14 give startDate day 1 and endDate day 14. A null bound on one period is ignored
        // for that bound only.
        for (PlanPeriod pp : planPeriods) {
            Date pStart = pp.getStartDate();
            Date pEnd = pp.getEndDate();
            if (pStart != null && (startDate == null || pStart.before(startDate))) {
                startDate = pStart;
            }
            if (pEnd != null && (endDate == null || pEnd.after(endDate))) {
                endDate = pEnd;
            }
        }

        // Every period lacked a start or an end, so no window exists.
        if (startDate == null || endDate == null) {
            return buildEmptyDataSet();
        }

        logger.info("MpsRccpAnalysisListQuery.query DIAG: logId={}, billno={}, orgId(createorg)={}, planPeriodSize={}, queryStartDate={}, queryEndDate={}",
                logId, calculatelogNumber, createOrgId, planPeriods.size(), startDate, endDate);

        // Both detail queries filter on billno plus an inclusive date window on their own entry's
        // date field.
        QFilter[] queryQfilter = buildQueryFilters(calculatelogNumber, startDate, endDate);
        String queryField = buildQueryField();

        // Detail rows come sorted by evaldate before they reach collectDetailData and the reduce
        // function.
        try (DataSet detailData = QueryServiceHelper.queryDataSet(algoKey, RCCP_CALCULATE_DETAIL,
                queryField, queryQfilter, "entryentity.evaldate")) {
            // 查询 cap_entryentity 获取资源每日总能力
            String capQueryField = buildCapQueryField();
            QFilter[] capQueryFilter = buildCapQueryFilters(calculatelogNumber, startDate, endDate);
            try (DataSet capData = QueryServiceHelper.queryDataSet(algoKey, RCCP_CALCULATE_DETAIL,
                    capQueryField, capQueryFilter, "cap_entryentity.evaldatex")) {
                // endDate 加一天，保证包含最后一天
                Date endDateExclusive = addOneDay(endDate);
                // 构建 allResCapaMap：resnumber -> (dateKey -> [能力(小时), 已分配负荷(小时)])
                Map<String, Map<String, BigDecimal[]>> allResCapaMap = detailData.hasNext()
                        ? buildAllResCapa(detailData.copy(), capData, startDate, endDateExclusive, orgId)
                        : Collections.emptyMap();

                // 构建 indexToCycle 并把 planPeriods 直接转为日期列表传给 ReduceGroupFunction
                Map<Integer, String> indexToCycle = new HashMap<>(planPeriods.size());
                // Must run before the reduce function is built, because it fills indexToCycle as a
                // side effect.
                List<Date[]> dateList = buildDateListFromPlanPeriods(planPeriods, indexToCycle);

                if (detailData.hasNext()) {
                    // The reduce function receives the detail rows with the period ranges, the
                    // period names and the daily capacity and load map. Its output is what gets
                    // cached and returned.
                    try (DataSet calcDatas = detailData.reduceGroup(
                            new CalcCycleMaxValueReduceGroupFunction(dateList, indexToCycle, allResCapaMap))) {
                        return cacheAndReturn(calcDatas, reportQueryParam);
                    }
                } else {
                    // detailData 完全为空（计算日志明细无任何数据）：生成「周期 × 0」汇总行返回给前端
                    logger.info("MpsRccpAnalysisListQuery.query DIAG: detailData EMPTY -> build ALL-ZERO periods. billno={}, queryStartDate={}, queryEndDate={}",
                            calculatelogNumber, startDate, endDate);
                    // Keeps the period axis visible to the front end even when the log has no
                    // allocation rows.
                    DataSet zeroResult = buildZeroPeriodDataSet(dateList, indexToCycle);
                    return cacheAndReturn(zeroResult, reportQueryParam);
                }
            }
        }
    }

    /**
     * 获取组织ID，优先级：计划组织(planorg) -> 创建组织(createorg)
     *
     * @param filter      过滤信息
     * @param createOrgId 创建组织ID
     * @return 组织ID
     */
    private Long getOrgId(FilterInfo filter, Long createOrgId) {
        // A plan organization with a non-zero id wins. Otherwise createOrgId is returned, which
        // may be null, and then getWorkdateentry supplies no calendar.
        DynamicObject planorg = filter.getDynamicObject(F_PLANORG);
        if (planorg != null) {
            Long id = planorg.getLong("id");
            if (id != null && id != 0) {
                return id;
            }
        }
        return createOrgId;
    }

    // ==================== 过滤&字段构建 ====================

    /**
     * 构建查询条件
     */
    private QFilter[] buildQueryFilters(String calculatelogNumber, Date startDate, Date endDate) {
        // Entries are matched to the log by bill number, and the date bounds are inclusive on both
        // ends.
        List<QFilter> qfs = new ArrayList<>(3);
        qfs.add(new QFilter("billno", "=", calculatelogNumber));
        qfs.add(new QFilter("entryentity.evaldate", ">=", startDate));
        qfs.add(new QFilter("entryentity.evaldate", "<=", endDate));
        return qfs.toArray(new QFilter[0]);
    }

    /**
     * 构建查询 cap_entryentity 字段
     */
    private String buildCapQueryField() {
        // The aliases here are the column names collectCapacityData reads, so they must change
        // together.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",cap_entryentity.resnumberx as resnumberx"); // 资源编码
        sb.append(",cap_entryentity.evaldatex as evaldatex"); // 明细日期
        sb.append(",cap_entryentity.rescapacity_totalx as rescapacity_totalx"); // 资源总能力
        return sb.toString();
    }

    /**
     * 构建查询条件
     */
    private QFilter[] buildCapQueryFilters(String calculatelogNumber, Date startDate, Date endDate) {
        // Same bill and window as buildQueryFilters, applied to the capacity entry's evaldatex.
        List<QFilter> qfs = new ArrayList<>(3);
        qfs.add(new QFilter("billno", "=", calculatelogNumber));
        qfs.add(new QFilter("cap_entryentity.evaldatex", ">=", startDate));
        qfs.add(new QFilter("cap_entryentity.evaldatex", "<=", endDate));
        return qfs.toArray(new QFilter[0]);
    }

    /**
     * 构建查询字段
     */
    private String buildQueryField() {
        // The aliases here are the names collectDetailData and the reduce function read.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",org");
        sb.append(",evaplan");
        sb.append(",billno");
        sb.append(",entryentity.orderbillno as orderno"); // 需求编号
        sb.append(",entryentity.orderbilllineseq as orderseq"); // 需求行号
        sb.append(",entryentity.evaldate as evaldate"); // 明细日期
        sb.append(",entryentity.splitno as splitno"); // 需求拆分号
        sb.append(",entryentity.planstartdate as planstartdate"); // 计划开工日期
        sb.append(",entryentity.planenddate as planenddate"); // 计划完工日期
        sb.append(",entryentity.capacitygap as capacitygap"); // 负荷等级
        sb.append(",entryentity.productnumber as productnumber"); // 物料编码
        sb.append(",entryentity.productname as productname"); // 物料名称
        sb.append(",entryentity.originorderqty as originorderqty"); // 原始需求数量
        sb.append(",entryentity.productunit as productunit"); // 物料单位
        sb.append(",entryentity.currentalloacateqty as currentalloacateqty"); // 本次分配数量
        sb.append(",entryentity.ordertype as demandtype"); // 需求类型
        sb.append(",entryentity.resourceid as resourceid"); // 资源
        sb.append(",entryentity.resnumber as resnumber"); // 资源编码
        sb.append(",entryentity.resname as resname"); // 资源名称
        sb.append(",entryentity.orderqty as orderqty"); // 原始分配数量
        sb.append(",entryentity.repalaceno as repalaceno"); // 替代
        sb.append(",entryentity.isreplaceres as isreplaceres"); // 替代资源
        sb.append(",entryentity.currentallocateload as currentallocateload"); // 已分配负荷
        sb.append(",entryentity.orderwaitload as orderwaitload"); // 需求总负荷
        sb.append(",entryentity.currentallocatecapacity as currentallocatecapacity"); // 已分配产能
        sb.append(",entryentity.productid as productid");
        return sb.toString();
    }

    /**
     * 构建空数据集（filter invalid / 日志缺失 / planPeriods 为空时使用）
     * - 不经过 cacheAndReturn（空结果不缓存，也不需要 chartReqId）
     */
    private DataSet buildEmptyDataSet() {
        // No rows are appended, so the result has only the seven-column schema.
        List<Field> fields = createFields();
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(algoKey);
        DataSetBuilder builder = algo.createDataSetBuilder(metas);
        return builder.build();
    }

    /**
     * 构建「周期 × 全 0」数据集（详细明细为空时使用）
     *
     * 字段与 createFields 一致（cycle_s, totalcap, totalload, maxcaploadrate,
     * mincaploadrate, avgcaploadrate, resloadstatus）。数值字段全部填 0；resloadstatus 填 "A"。
     */
    private DataSet buildZeroPeriodDataSet(List<Date[]> dateList, Map<Integer, String> indexToCycle) {
        List<Field> fields = createFields();
        RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create(algoKey);
        DataSetBuilder builder = algo.createDataSetBuilder(metas);

        // One row per dateList entry. The cycle name is looked up in indexToCycle by that same
        // index, and a missing key leaves cycle_s null.
        for (int c = 0; c < dateList.size(); c++) {
            Object[] row = new Object[fields.size()];
            row[0] = indexToCycle.get(c);   // cycle_s 直接复用 PlanPeriod 的 name
            row[1] = BigDecimal.ZERO;        // totalcap
            row[2] = BigDecimal.ZERO;        // totalload
            row[3] = BigDecimal.ZERO;        // maxcaploadrate
            row[4] = BigDecimal.ZERO;        // mincaploadrate
            row[5] = BigDecimal.ZERO;        // avgcaploadrate
            row[6] = "A";                    // resloadstatus
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * cache DataSet（带 1h 超时），登记到 MpsPlanCacheManager 给图表复用，
     * 然后返回 CachedDataSet 的内部 DataSet。
     */
    private DataSet cacheAndReturn(DataSet calcDatas, ReportQueryParam reportQueryParam) {
        // Caches the result with the one-hour timeout from oneHourHint.
        CachedDataSet cached = calcDatas.cache(oneHourHint());
        Object reqIdObj = reportQueryParam.getCustomParam().get(CHART_REQ_ID_KEY);
        // Registration happens only for a non-empty String value; any other parameter type is
        // ignored and the result is still cached.
        if (reqIdObj instanceof String && !((String) reqIdObj).isEmpty()) {
            MpsPlanCacheManager.put((String) reqIdObj, cached.getCacheId());
        }
        // The report receives a DataSet read back from the cache, the same cache whose id was
        // registered for the chart.
        return cached.toDataSet(Algo.create(algoKey), false);
    }

    /**
     * 超时 1h 的 CacheHint
     */
    private CacheHint oneHourHint() {
        CacheHint hint = new CacheHint();
        // Cached results expire one hour after caching.
        hint.setTimeout(TimeUnit.HOURS.toMillis(1));
        return hint;
    }

    /**
     * 创建数据集字段（固定 7 列）
     */
    private List<Field> createFields() {
        // The order of these columns is the positional order of the Object arrays filled in
        // buildZeroPeriodDataSet.
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("cycle_s", new StringType()));           // 周期标识（计划展示期名称）
        fields.add(new Field("totalcap", new BigDecimalType()));      // 产能（小时）
        fields.add(new Field("totalload", new BigDecimalType()));     // 负荷（小时）
        fields.add(new Field("maxcaploadrate", new BigDecimalType()));// 最大负荷率
        fields.add(new Field("mincaploadrate", new BigDecimalType()));// 最小负荷率
        fields.add(new Field("avgcaploadrate", new BigDecimalType()));// 平均负荷率
        fields.add(new Field("resloadstatus", new StringType()));     // 负荷状态码
        return fields;
    }

    /**
     * 调用工作日历服务获取日期状态映射
     * 返回 Map: key=yyyy-MM-dd, value=日期状态值(String)
     * 下游判断方式：{@code "4".equals(workdateentry.get(dateKey))} 即为非工作日
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getWorkdateentry(Long orgId, Date startDate, Date endDate) {
        // Without an organization no calendar is fetched, so every day keeps its capacity.
        if (orgId == null) {
            return Collections.emptyMap();
        }
        try {
            // Requests calendar data for the organization with type "A" over the query window. The
            // two null arguments are passed through unchanged.
            JSONObject result = (JSONObject)
                    DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
                            "getCalendarData",
                            new Object[] {orgId, "A", null, null, startDate, endDate});
            if (result != null && Boolean.TRUE.equals(result.getBoolean("issuccessful"))) {
                JSONArray dataArray = result.getJSONArray("data");
                if (dataArray != null && !dataArray.isEmpty()) {
                    // Only the first returned calendar entry's workdateentry map is used.
                    JSONObject first = dataArray.getJSONObject(0);
                    Map<String, String> workdateentry = (Map<String, String>) first.getObject("workdateentry", Map.class);
                    return workdateentry != null ? workdateentry : Collections.emptyMap();
                }
            }
        } catch (Exception e) {
            // Any failure is logged and yields an empty map, so the report still builds and treats
            // every day as a working day.
            logger.warn("MpsRccpAnalysisListQuery.getWorkdateentry failed, orgId={}", orgId, e);
        }
        return Collections.emptyMap();
    }

    // ==================== 逐日资源能力&负荷构建 ====================
    /**
     * 构建逐日资源能力&负荷
     */
    private Map<String, Map<String, BigDecimal[]>> buildAllResCapa(DataSet detailData, DataSet capData, Date startDate, Date endDate, Long orgId) {
        // Each day's key is yyyy-MM-dd, which joins the load rows, the capacity rows and the
        // calendar map.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Map<String, BigDecimal>> allResLoad = new HashMap<>(100);
        Set<Long> resIds = new HashSet<>(100);

        // 第一轮：遍历detailData，按资源、按日期累加已分配负荷(秒)，同时收集resourceid
        collectDetailData(detailData, sdf, allResLoad, resIds);

        // 第二轮：遍历capData，按资源、按日期累加rescapacity_totalx(秒→小时)
        Map<String, Map<String, BigDecimal>> allResCapa = new HashMap<>(100);
        // Capacity is converted to hours per row here, while load stays in seconds until the final
        // step.
        collectCapacityData(capData, sdf, allResCapa);

        // 查询工作日历
        Map<String, String> workdateentry = getWorkdateentry(orgId, startDate, endDate);
        // daysBetween truncates whole days. With startDate at 00:00 of day 1 and the exclusive end
        // at 00:00 of day 15, cycle is 14 and the loop below produces keys for day 1 through day
        // 15.
        long cycle = daysBetween(startDate, endDate);
        // 第三轮：遍历资源，按日期遍历完整范围，汇总每日能力与负荷
        Set<String> allResNumbers = new HashSet<>();
        // The union means a resource that has only load, or only capacity, still gets a full daily
        // series.
        allResNumbers.addAll(allResLoad.keySet());
        allResNumbers.addAll(allResCapa.keySet());
        Map<String, Map<String, BigDecimal[]>> resNumberToDateCapa = new HashMap<>(allResNumbers.size());

        for (String resNumber : allResNumbers) {
            Map<String, BigDecimal> dateToLoad = allResLoad.get(resNumber);
            Map<String, BigDecimal> dateToCap = allResCapa.get(resNumber);
            Map<String, BigDecimal[]> dateToNum = new HashMap<>(120);
            Date cur = startDate;
            // Every resource gets a key for each day in the range, and days without data are
            // filled with zero.
            for (long i = 0; i <= cycle; i++) {
                String dateKey = sdf.format(cur);
                // 容量（小时）
                BigDecimal capHours = BigDecimal.ZERO;
                if (dateToCap != null) {
                    capHours = dateToCap.getOrDefault(dateKey, BigDecimal.ZERO);
                }
                // 非工作日能力为0
                if ("4".equals(workdateentry.get(dateKey))) {
                    capHours = BigDecimal.ZERO;
                }
                // 负荷：从detailData累加，秒→小时
                BigDecimal loadSeconds = BigDecimal.ZERO;
                if (dateToLoad != null) {
                    loadSeconds = dateToLoad.getOrDefault(dateKey, BigDecimal.ZERO);
                }
                // Holds [capacity hours, load hours]. Load is converted after summing: three
                // 100-second rows make 300 seconds, which gives 0.08 hours.
                dateToNum.put(dateKey,
                        new BigDecimal[]{capHours, loadSeconds.divide(SECONDS_PER_HOUR, 2, RoundingMode.HALF_UP)});
                // Steps to the next local midnight, so key generation stays aligned to calendar
                // days.
                cur = addOneDay(cur);
            }
            // 用资源编码映射
            resNumberToDateCapa.put(resNumber, dateToNum);
        }
        return resNumberToDateCapa;
    }

    /**
     * 收集逐日资源负荷
     */
    private void collectDetailData(DataSet dataSet, SimpleDateFormat sdf,
                                   Map<String, Map<String, BigDecimal>> allResLoad,
                                   Set<Long> resIds) {
        // Rows for the same resource number and day are merged by addition. A null load counts as
        // zero but still creates that day's entry.
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            BigDecimal allocatedLoad = next.getBigDecimal("currentallocateload");
            Date evaldate = next.getDate("evaldate");
            String resnumber = next.getString("resnumber");
            final String dateKey = sdf.format(evaldate);
            if (allocatedLoad == null) {
                allocatedLoad = BigDecimal.ZERO;
            }
            Map<String, BigDecimal> dateToLoad = allResLoad.computeIfAbsent(resnumber, k -> new HashMap<>(100));
            dateToLoad.merge(dateKey, allocatedLoad, BigDecimal::add);
            // Resource ids are gathered alongside the load sums; the set belongs to the caller.
            resIds.add(next.getLong("resourceid"));
        }
    }

    /**
     * 收集逐日资源产能
     */
    private void collectCapacityData(DataSet capData, SimpleDateFormat sdf,
                                     Map<String, Map<String, BigDecimal>> allResCapa) {
        while (capData.hasNext()) {
            Row next = capData.next();
            String resnumber = next.getString("resnumberx");
            Date evaldatex = next.getDate("evaldatex");
            BigDecimal rescapacityTotalx = next.getBigDecimal("rescapacity_totalx");
            if (rescapacityTotalx == null) {
                rescapacityTotalx = BigDecimal.ZERO;
            }
            // 秒转小时
            BigDecimal capHours = rescapacityTotalx.divide(SECONDS_PER_HOUR, 2, RoundingMode.HALF_UP);
            Map<String, BigDecimal> dateToCap = allResCapa.computeIfAbsent(resnumber, k -> new HashMap<>(100));
            dateToCap.merge(sdf.format(evaldatex), capHours, BigDecimal::add);
        }
    }

    /**
     * 获取计划展示期列表（复用共享 PlanPeriodHelper）
     *
     * @param filter 过滤信息
     * @return 计划展示期列表；返回 null 表示 outlook / plandate 缺失或期间列表为空
     * @throws KDBizException 包装业务异常时使用，由 helper 返回的多语言 msg 透出
     */
    @SuppressWarnings("unchecked")
    private List<PlanPeriod> getPlanPeriods(FilterInfo filter) {
        DynamicObject outlook = filter.getDynamicObject(F_OUTLOOK);
        Date planDate = filter.getDate(F_PLANDATE);
        // Missing outlook or plan date means the filter is incomplete; query answers with an empty
        // result rather than an error.
        if (outlook == null || planDate == null) {
            return null;
        }
        // The helper expands the outlook into concrete periods anchored at the plan date.
        Map<String, Object> result = PlanPeriodHelper.buildPlanPeriods(outlook.getPkValue(), planDate);
        if (result != null && Boolean.TRUE.equals(result.get("success"))) {
            List<PlanPeriod> periods = (List<PlanPeriod>) result.get("planPeriods");
            // A successful but empty expansion is treated the same as missing input.
            return (periods == null || periods.isEmpty()) ? null : periods;
        }
        // The helper's own message is preferred. A localized default is used when the helper
        // returns no result or no message.
        String msg = result == null ? null : (String) result.get("msg");
        if (msg == null || msg.isEmpty()) {
            msg = ResManager.loadKDString("计划展示期数据获取失败，建议重新查询。",
                    "MpsRccpAnalysisListQuery_0", "mmc-mps-report");
        }
        throw new KDBizException(msg);
    }

    /**
     * 从计划展示期列表构建日期范围
     * 并按期间构建 indexToCycle 映射：cycleIdx -> PlanPeriod.getName()
     *
     * @param indexToCycle 输出参数，key 为 cycleIdx，value 为期间名称
     * @return dateList：Date[2] 表示 [开始日期, 结束日期当天 23:59:59]
     */
    private List<Date[]> buildDateListFromPlanPeriods(List<PlanPeriod> planPeriods, Map<Integer, String> indexToCycle) {
        // indexToCycle keys are positions in dateList, so a skipped period takes no position and
        // the names stay beside their date ranges.
        List<Date[]> dateList = new ArrayList<>(planPeriods.size());
        for (int i = 0; i < planPeriods.size(); i++) {
            PlanPeriod pp = planPeriods.get(i);
            Date startDate = pp.getStartDate();
            Date endDate = pp.getEndDate();
            if (startDate == null || endDate == null) {
                logger.warn("MpsRccpAnalysisListQuery.buildDateListFromPlanPeriods: period[{}] startDate or endDate is null, skip", i);
                continue;
            }
            // 结束时间取当天 23:59:59
            Date[] dates = new Date[2];
            dates[0] = startDate;
            // Moves the end to the last moment of its day, so a period that ends on a date
            // includes times later on that day.
            dates[1] = getDayEndTime(endDate);
            dateList.add(dates);
            String periodName = pp.getName();
            indexToCycle.put(dateList.size() - 1, periodName != null ? periodName : "");
        }
        return dateList;
    }

    /**
     * 获取当天结束时间（23:59:59）
     *
     * @param date 输入日期
     * @return 当天结束时间
     */
    private Date getDayEndTime(Date date) {
        // Uses the default time zone, like addOneDay.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 59);
        return cal.getTime();
    }

    /**
     * 获取后一天
     *
     * @param date 输入日期
     * @return 后一天
     */
    public Date addOneDay(Date date) {
        // Drops the time of day in the system time zone. A Date at 15:30 becomes 00:00 of the
        // following local day.
        LocalDate localDate = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        return Date.from(localDate.plusDays(1)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * 计算两个日期之间的天数
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 天数
     */
    private long daysBetween(Date startDate, Date endDate) {
        // Truncates toward zero: a gap of two days and 23 hours gives 2.
        long diffMillis = endDate.getTime() - startDate.getTime();
        return TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS);
    }

}
