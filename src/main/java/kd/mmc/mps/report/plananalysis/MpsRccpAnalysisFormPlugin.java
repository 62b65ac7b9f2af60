/*
 * Drives a report page for rough-cut capacity analysis: it chooses which calculation log to show,
 * checks the query inputs, then turns cached result rows into a chart and four statistic cards. On
 * creation, values from a parent page (found through the parentpageid custom parameter) are
 * checked and copied into this page's filter fields. If there is no parent page, the latest
 * completed log is loaded instead. A successful copy schedules an asynchronous client callback
 * that starts the search. beforeQuery validates the fields and puts a fresh request id into the
 * query's custom parameters, and afterQuery uses that id to read the cached rows and then removes
 * the cache entry. The log can also be picked from a list dialog, and clearing it resets the
 * stored id and the chart.
 */
package kd.mmc.mps.report.plananalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.RccpCalcStatus;
import kd.mmc.mps.common.plan.MpsPlanCacheManager;
import kd.mpscmm.common.enums.PlanPeriodShowTypeEnum;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.business.planscheme.PlanPeriodHelper;

/**
 * 粗能力分析表单插件
 * <p>
 * 功能：
 * 1. 加载最后一条已完成的或指定的粗能力分析计算记录
 * 2. 查询后根据缓存结果更新自定义图表区（customchartap）
 * 3. 查询后计算并展示统计卡片
 * </p>
 */
public class MpsRccpAnalysisFormPlugin extends AbstractReportFormPlugin {

    private static final Log logger = LogFactory.getLog(MpsRccpAnalysisFormPlugin.class);

    /**
     * Key of the text field that shows the chosen log's number; clicking it opens the log picker.
     */
    private static final String CALCULATELOG = "calculatelog";
    /**
     * Holds the chosen log's id; beforeQuery requires it to be non-zero, and propertyChanged
     * resets it to 0 when the number is cleared.
     */
    private static final String CALCULATELOGX = "calculatelogx";
    /**
     * Entity queried for calculation logs by the default load, the picker list, the parent-page
     * check and the number lookup.
     */
    private static final String RCCP_CALCULATE_LOG = "rccp_calculate_log";

    // ==================== 自定义图表相关常量 ====================

    /** 自定义图表控件 Key */
    private static final String CUSTOM_CHART_AP = "customchartap";

    // ==================== 统计卡片组件 ====================
    /**
     * 统计信息面板（包含 mpsassstatistic 卡片控件）
     * <p>查询结束后有数据时展示 4 张统计卡片；
     * 无数据时隐藏此面板。</p>
     */
    private static final String STATISTIC_INFO_PANEL = "statisticinfoap";
    /** 产能利用率统计卡片控件标识 */
    private static final String STATISTIC_CARD_CONTROL = "mpsassstatistic";
    /** 总体产能利用率卡片 ID */
    private static final String CARD_ID_OVERALL_UTIL = "overallutilcard";
    /** 超负荷期间数 卡片 ID */
    private static final String CARD_ID_OVERLOAD_CNT = "overloadcntcard";
    /** 峰值产能利用率卡片 ID */
    private static final String CARD_ID_PEAK_UTIL = "peakutilcard";
    /** 总产能/总负荷 卡片 ID */
    private static final String CARD_ID_CAPA_LOAD = "capaloadcard";

    // ==================== 阈值字段 Key（报表过滤条件中的字段）====================
    private static final String WARN_THRESHOLD = "warn_threshold";
    private static final String DANGER_THRESHOLD = "danger_threshold";
    /**
     * Fallbacks used when the filter has no threshold; utilization is a ratio, so 1.0 and 1.2 read
     * as 100% and 120% once the card text multiplies by 100.
     */
    private static final BigDecimal DEFAULT_WARN = new BigDecimal("1.0");
    private static final BigDecimal DEFAULT_DANGER = new BigDecimal("1.2");

    // ==================== 父页面过滤条件字段 Key ====================
    private static final String KEY_MPS_SCHEME_FILTER = "mpsschemefilter";
    /**
     * Keys on the parent view's model, read only in setDefaultRunLog.
     */
    private static final String KEY_MPS_CALC_LOG_FILTER = "mpscalclogfilter";
    private static final String KEY_OUTLOOK_FILTER = "outlookfilter";
    private static final String KEY_DATE_FILTER = "datefilter";
    private static final String KEY_ORG_FILTER = "orgfilter";

    // ==================== 本页面字段 Key（从父页面带入时填充并隐藏）====================
    private static final String F_RUNLOG = "calculatelog";
    /**
     * Filled from the parent page and then hidden; beforeQuery requires outlook and plandate, and
     * getPeriodNames reads the same keys back from the FilterInfo.
     */
    private static final String F_OUTLOOK = "outlook";
    private static final String F_PLANDATE = "plandate";
    private static final String F_PLANORG = "planorg";

    /**
     * Name sent to the client in afterCreateNewData and matched in clientCallBack to start the
     * search.
     */
    private static final String CALLBACK_AUTO_SEARCH = "autoSearchCallback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the log number field gets a click listener, so beforeClick reacts to this control
        // alone; a missing control is tolerated.
        TextEdit calculatelog = this.getControl(CALCULATELOG);
        if (calculatelog != null) {
            calculatelog.addClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始状态隐藏统计卡片面板（无数据时不展示）
        this.getView().setVisible(Boolean.FALSE, STATISTIC_INFO_PANEL);

        // Collects the validation message when setDefaultRunLog returns -1; it stays empty
        // otherwise.
        StringBuilder sb = new StringBuilder();

        // 从父页面加载默认值并填充
        int result = setDefaultRunLog(sb);

        // For -1 the message goes into client local storage under mps_drawer_result. For 0 nothing
        // more happens, so a default log loaded from the database is only pre-filled and never
        // searched.
        if (result < 0) {
            // 校验未通过，将提示信息写入前端本地存储
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.setClientLocalStorage("mps_drawer_result", sb.toString());
        } else if (result > 0) {
            // 默认值已填充：注册前端回调，待组件渲染完成后触发查询
            addAsyncClientCallback(CALLBACK_AUTO_SEARCH, 0);
        }
    }

    /**
     * 注册前端回调
     *
     * @param name 回调指令名称
     * @param duration 延迟时间
     */
    private void addAsyncClientCallback(String name, int duration) {
        // Asks the client to call the server back under this name after the given delay; the call
        // later arrives in clientCallBack with the same name.
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("duration", duration);
        param.put("async", true);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("addClientCallBack", param);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Only the auto-search callback is handled; calling search on the report filter runs the
        // normal query cycle, so beforeQuery validation still applies.
        if (CALLBACK_AUTO_SEARCH.equals(e.getName())) {
            ReportFilter filter = this.getControl("reportfilterap");
            if (filter != null) {
                filter.search();
            }
        }
    }

    /**
     * 设置默认运算日志
     *
     * @return 1继续触发查询；0不触发查询；-1有异常提示
     */
    private int setDefaultRunLog(final StringBuilder sb) {
        // 1. 获取从 MPS分析页面传过来的自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no custom parameters, a blank parentpageid or an unknown parent view, the page
        // falls back to the latest completed log and returns 0, so no checks run and no search
        // starts.
        if (customParams == null) {
            return loadDefaultRunLog();
        }

        // 2. 从自定义参数中获取父页面的 ID
        String parentpageid = (String) customParams.get("parentpageid");
        if (StringUtils.isBlank(parentpageid)) {
            return loadDefaultRunLog();
        }

        // 3. 根据 ID 获取父页面的视图
        IFormView parentView = getParentView(parentpageid);
        if (parentView == null) {
            return loadDefaultRunLog();
        }

        // Checks run in a fixed order and stop at the first failure, which appends one message to
        // sb and returns -1; the parent's values are copied only after all of them pass.
        DynamicObject mpsScheme = (DynamicObject) parentView.getModel().getValue(KEY_MPS_SCHEME_FILTER);
        if (mpsScheme == null) {
            sb.append(ResManager.loadKDString("请先选择MPS计划方案。", "MpsRccpAnalysisFormPlugin_7", "mmc-mps-report", new Object[0]));
            return -1;
        }

        // ============ 校验 2：必须已选择MPS计划运算号 ============
        DynamicObject mpsCalcLog = (DynamicObject) parentView.getModel().getValue(KEY_MPS_CALC_LOG_FILTER);
        if (mpsCalcLog == null) {
            sb.append(ResManager.loadKDString("请先选择MPS计划运算号。", "MpsRccpAnalysisFormPlugin_8", "mmc-mps-report", new Object[0]));
            return -1;
        }

        // ============ 校验 3：MPS计划方案必须设置过粗能力分析 ============
        boolean isAnalysis = mpsScheme.getBoolean("isrccp_analysis");
        if (!isAnalysis) {
            sb.append(ResManager.loadKDString("MPS计划方案未设置粗能力分析，请先进行设置。", "MpsRccpAnalysisFormPlugin_9", "mmc-mps-report", new Object[0]));
            return -1;
        }

        // ============ 校验 4：必须已执行「粗能力分析重算」============
        // 获取关联字段：rccp_analysislogid
        Long rccpAnalysisLogId = mpsCalcLog.getLong("rccp_analysislogid");
        // A null or zero id means no recalculation is linked to this MPS log; the same message is
        // used when the linked row cannot be found.
        if (rccpAnalysisLogId == null || rccpAnalysisLogId.longValue() == 0) {
            sb.append(ResManager.loadKDString("未找到粗能力分析对应的运算记录，请先点击粗能力分析重算。", "MpsRccpAnalysisFormPlugin_10", "mmc-mps-report", new Object[0]));
            return -1;
        }
        // 查询该关联记录的运算状态是否为已完成
        DynamicObject rccpLog = QueryServiceHelper.queryOne(RCCP_CALCULATE_LOG, "number,calculatestatus",
                new QFilter[]{new QFilter("id", "=", rccpAnalysisLogId)});
        if (rccpLog == null) {
            sb.append(ResManager.loadKDString("未找到粗能力分析对应的运算记录，请先点击粗能力分析重算。", "MpsRccpAnalysisFormPlugin_10", "mmc-mps-report", new Object[0]));
            return -1;
        }
        String calcStatus = rccpLog.getString("calculatestatus");
        // Any status other than completed is rejected; the message shows the log number and the
        // status alias from RccpCalcStatus.
        if (!RccpCalcStatus.COMPLETED.getValue().equals(calcStatus)) {
            String statusName = RccpCalcStatus.getAliasByValue(calcStatus);
            String logNumber = rccpLog.getString("number");
            sb.append(String.format(ResManager.loadKDString(
                    "粗能力分析运算（%1$s）尚未正常结束（当前状态：%2$s），请稍后查看或重新运算。",
                    "MpsRccpAnalysisFormPlugin_11", "mmc-mps-report", new Object[0]), logNumber, statusName));
            return -1;
        }

        // ============ 校验 5-6：计划展示期、计划日期 必填 ============
        DynamicObject outlookFilter = (DynamicObject) parentView.getModel().getValue(KEY_OUTLOOK_FILTER);
        if (outlookFilter == null) {
            sb.append(ResManager.loadKDString("请先选择计划展示期。", "MpsRccpAnalysisFormPlugin_16", "mmc-mps-report", new Object[0]));
            return -1;
        }

        Date datefilter = (Date) parentView.getModel().getValue(KEY_DATE_FILTER);
        if (datefilter == null) {
            sb.append(ResManager.loadKDString("请先选择计划日期。", "MpsRccpAnalysisFormPlugin_17", "mmc-mps-report", new Object[0]));
            return -1;
        }

        // 所有校验通过，填充默认值
        this.setCalculateLogValue(rccpAnalysisLogId);

        // Reference fields are set by primary key; the org is optional and is copied only when the
        // parent has one.
        this.getModel().setValue(F_OUTLOOK, outlookFilter.getPkValue());
        this.getModel().setValue(F_PLANDATE, datefilter);

        // 父页面有计划组织时一并带入
        DynamicObject orgFilter = (DynamicObject) parentView.getModel().getValue(KEY_ORG_FILTER);
        if (orgFilter != null) {
            this.getModel().setValue(F_PLANORG, orgFilter.getPkValue());
        }

        // 隐藏字段
        getView().setVisible(false, CALCULATELOG);
        getView().setVisible(false, F_OUTLOOK);
        getView().setVisible(false, F_PLANDATE);
        getView().setVisible(false, F_PLANORG);
        getView().setVisible(false, "reportfilterap");

        return 1;
    }

    private int loadDefaultRunLog() {
        // 查询最后一次已完成的计算日志
        QFilter statusFilter = new QFilter("calculatestatus", "=", RccpCalcStatus.COMPLETED.getValue());
        // try-with-resources closes the DataSet whether or not a row is found.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), RCCP_CALCULATE_LOG, "id",
                new QFilter[]{statusFilter}, "createtime desc", 1)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Object logId = row.get("id");
                if (logId != null) {
                    this.setCalculateLogValue(((Number) logId).longValue());
                }
            }
        }
        // Always 0: a default log is only pre-filled, never searched automatically.
        return 0;
    }

    /**
     * 根据父页面ID获取父页面视图
     *
     * @param parentpageid 父页面的ID
     * @return IFormView 父页面视图，如果没找到则返回null
     */
    private IFormView getParentView(String parentpageid) {
        if (StringUtils.isBlank(parentpageid)) {
            return null;
        }
        // Looks the parent up by page id through this view; null when that page is not found.
        return this.getView().getView(parentpageid);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        final Control source = (Control) evt.getSource();
        if (CALCULATELOG.equals(source.getKey())) {
            // Opens the log list with single selection (the false flag), limited to logs whose
            // calculatestatus is "C". The close callback is tagged with CALCULATELOG so
            // closedCallBack can recognise it.
            final ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(RCCP_CALCULATE_LOG, false, 0);
            QFilter qf = new QFilter("calculatestatus", "=", "C");
            listShowParameter.getListFilterParameter().setFilter(qf);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, CALCULATELOG));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (CALCULATELOG.equals(e.getActionId())) {
            // The return data is a selection collection only when rows were picked; otherwise
            // closing the dialog changes nothing. Only the first selected row is used, and its key
            // is cast to Long.
            if (e.getReturnData() instanceof ListSelectedRowCollection) {
                final ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                final Long primaryKeyValue = (Long) col.get(0).getPrimaryKeyValue();
                this.setCalculateLogValue(primaryKeyValue);
            }
        }
    }

    private void setCalculateLogValue(Long logId) {
        QFilter qFilter = new QFilter("id", "=", logId);
        // Reads only the number; an unknown id returns early and leaves both fields as they were.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(RCCP_CALCULATE_LOG, "number", qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        // The text field shows the number while calculatelogx keeps the id that beforeQuery
        // checks, so the two are always set together.
        this.getModel().setValue(CALCULATELOG, dynamicObject.getString("number"));
        this.getModel().setValue(CALCULATELOGX, logId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // When the user empties the log number, the hidden id is reset to 0 so beforeQuery refuses
        // to run, and the chart is cleared of the previous log's data.
        if (CALCULATELOG.equals(e.getProperty().getName())) {
            String calcLog = (String) this.getModel().getValue(CALCULATELOG);
            if (calcLog == null || calcLog.isEmpty()) {
                this.getModel().setValue(CALCULATELOGX, 0L);
                clearChart();
            }
        }
    }

    // ==================== afterQuery：从缓存读取数据并显示图表 ====================

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The request id is the one beforeQuery put into these custom parameters; anything that is
        // not a String means no chart or cards are built.
        Object reqIdObj = queryParam.getCustomParam().get(MpsRccpAnalysisListQuery.CHART_REQ_ID_KEY);
        if (!(reqIdObj instanceof String)) {
            return;
        }
        String reqId = (String) reqIdObj;
        // Looks up the cache id stored for this request; fetchCachedRows then removes the entry,
        // so each request id is read only once.
        String cacheId = MpsPlanCacheManager.get(reqId);
        logger.info("MpsRccpAnalysisFormPlugin.afterQuery reqId={}, cacheId={}", reqId, cacheId);

        List<Row> rows = fetchCachedRows(reqId, cacheId);
        // With no rows, the statistic panel is hidden again, as on a new form, and neither the
        // chart nor the cards are updated.
        if (rows == null || rows.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, STATISTIC_INFO_PANEL);
            return;
        }

        // 有数据时显示统计面板
        this.getView().setVisible(Boolean.TRUE, STATISTIC_INFO_PANEL);

        // 构建图表
        buildAndShowChart(rows);
        // 构建并发送统计卡片
        buildAndSendCards(rows, queryParam.getFilter());
    }

    /**
     * 从缓存 DataSet 中读取所有数据行，并清理缓存
     */
    private List<Row> fetchCachedRows(String reqId, String cacheId) {
        // The finally block runs on every path, including the early null returns, so the DataSet
        // is closed and the reqId entry is removed even when nothing is read; failures in either
        // step are swallowed.
        CachedDataSet cacheDataSet = null;
        try {
            if (cacheId == null || cacheId.isEmpty()) {
                return null;
            }
            cacheDataSet = Algo.getCacheDataSet(cacheId);
            // Reads all rows from index 0 in one call; an empty set or any exception yields null,
            // which afterQuery treats as no data.
            int rowCount = cacheDataSet.getRowCount();
            if (rowCount == 0) {
                return null;
            }
            return cacheDataSet.getList(0, rowCount);
        } catch (Exception e) {
            logger.error("MpsRccpAnalysisFormPlugin.fetchCachedRows failed", e);
            return null;
        } finally {
            if (cacheDataSet != null) {
                try {
                    cacheDataSet.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
            if (reqId != null) {
                try {
                    MpsPlanCacheManager.remove(reqId);
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * 构建并展示图表
     * <p>
     * 系列说明：
     * <ul>
     *   <li>系列1: 总产能</li>
     *   <li>系列2: 总负荷</li>
     *   <li>系列3: 平均产负比</li>
     * </ul>
     * </p>
     */
    private void buildAndShowChart(List<Row> rows) {
        try {
            // Insertion order keeps the x-axis in row order; a repeated cycle_s replaces the
            // earlier values but keeps its first position.
            LinkedHashMap<String, Object[]> allDataMap = new LinkedHashMap<>(rows.size() * 2);
            // Slot 0 collects the largest of totalcap and totalload over all rows, and slot 1 the
            // largest avgcaploadrate. For example, rows (cap 80, load 100, rate 1.25) and (cap
            // 120, load 90, rate 0.75) end as 120 and 1.25.
            Object[] xyOb = new Object[2];

            for (Row row : rows) {
                String cycleS = row.getString("cycle_s");
                // cycle_s is the map key, so rows without it are skipped; missing numbers are
                // plotted as zero.
                if (cycleS == null) {
                    continue;
                }
                BigDecimal totalcap = row.getBigDecimal("totalcap");
                BigDecimal totalload = row.getBigDecimal("totalload");
                BigDecimal avgcaploadrate = row.getBigDecimal("avgcaploadrate");

                if (totalcap == null) {
                    totalcap = BigDecimal.ZERO;
                }
                if (totalload == null) {
                    totalload = BigDecimal.ZERO;
                }
                if (avgcaploadrate == null) {
                    avgcaploadrate = BigDecimal.ZERO;
                }

                Object[] allData = new Object[]{totalcap, totalload, avgcaploadrate};
                allDataMap.put(cycleS, allData);

                BigDecimal maxVal = totalcap;
                if (maxVal.compareTo(totalload) <= 0) {
                    maxVal = totalload;
                }
                // The null checks let the first row set both maxima, so all-zero data gives zero
                // maxima rather than null.
                if (xyOb[0] == null || ((BigDecimal) xyOb[0]).compareTo(maxVal) < 0) {
                    xyOb[0] = maxVal;
                }
                if (xyOb[1] == null || ((BigDecimal) xyOb[1]).compareTo(avgcaploadrate) < 0) {
                    xyOb[1] = avgcaploadrate;
                }
            }

            // Nothing is drawn when every row lacked cycle_s.
            if (allDataMap.isEmpty()) {
                return;
            }

            Chart chart = this.getControl(CUSTOM_CHART_AP);
            if (chart != null) {
                // The builder receives the series map, the "line" type and both maxima; updateView
                // then pushes the changed chart to the client.
                CustomChartBuilder builder = new CustomChartBuilder(chart, allDataMap, "line", xyOb);
                builder.build();
                this.getView().updateView(CUSTOM_CHART_AP);
            }

        } catch (Exception e) {
            logger.error("MpsRccpAnalysisFormPlugin.buildAndShowChart failed", e);
        }
    }

    // ==================== 卡片渲染相关 ====================

    /**
     * 基于 rows 与过滤条件，计算统计卡片数据并发送到前端
     *
     * @param rows      查询结果（cycle_s、totalcap、totalload、avgcaploadrate）
     * @param filter    过滤条件（预警阈值、危险阈值、载入范围）
     */
    private void buildAndSendCards(List<Row> rows, FilterInfo filter) {
        // Thresholds only colour the overall card; the overload count and the peak colour use a
        // fixed 1 instead.
        BigDecimal warn = getThreshold(filter, WARN_THRESHOLD, DEFAULT_WARN);
        BigDecimal danger = getThreshold(filter, DANGER_THRESHOLD, DEFAULT_DANGER);
        // 载入范围：由"计划展示期/计划日期"生成的本次计划期名称集合
        Set<String> periodNames = getPeriodNames(filter);

        BigDecimal totalCap = BigDecimal.ZERO;
        BigDecimal totalLoad = BigDecimal.ZERO;
        int overloadPeriodCount = 0;
        BigDecimal peakRate = BigDecimal.ZERO;

        for (Row row : rows) {
            String cycleS = row.getString("cycle_s");
            // 仅统计本次载入期间的数据
            if (periodNames != null && !periodNames.isEmpty() && !periodNames.contains(cycleS)) {
                continue;
            }
            BigDecimal cap = row.getBigDecimal("totalcap");
            BigDecimal load = row.getBigDecimal("totalload");
            BigDecimal rate = row.getBigDecimal("avgcaploadrate");

            // A null amount adds nothing, and a null rate neither counts as overload nor affects
            // the peak.
            if (cap != null) {
                totalCap = totalCap.add(cap);
            }
            if (load != null) {
                totalLoad = totalLoad.add(load);
            }
            if (rate != null) {
                // 利用率 > 100%（即 1）视为超负荷
                if (rate.compareTo(BigDecimal.ONE) > 0) {
                    overloadPeriodCount++;
                }
                // peakRate starts at 0, so when every rate is zero or negative the card shows
                // 0.00%.
                if (rate.compareTo(peakRate) > 0) {
                    peakRate = rate;
                }
            }
        }

        // The order of adding is the display order: overall utilization, overload count, peak,
        // then capacity/load.
        JSONArray cards = new JSONArray();
        cards.add(buildOverallUtilCard(totalLoad, totalCap, warn, danger));
        cards.add(buildOverloadCountCard(overloadPeriodCount));
        cards.add(buildPeakUtilCard(peakRate));
        cards.add(buildCapaLoadCard(totalCap, totalLoad));

        sendCardGroupData(cards);
    }

    /**
     * 根据过滤条件中的「计划展示期 / 计划日期」生成计划期名称集合
     * <p>
     * 调用 {@link PlanPeriodHelper#buildPlanPeriods} 还原出本次统计涵盖的计划期，
     * 仅取展示类型为 "按期" 的计划期名称；获取失败时返回 null（不做过滤）。
     * </p>
     */
    private Set<String> getPeriodNames(FilterInfo filter) {
        if (filter == null) {
            return null;
        }
        try {
            // Outlook and plan date are read from the query filter; these are the same values
            // beforeQuery required on the model.
            DynamicObject outlook = filter.getDynamicObject(F_OUTLOOK);
            Date planDate = filter.getDate(F_PLANDATE);
            if (outlook == null || planDate == null) {
                return null;
            }
            // A result is used only when success is Boolean TRUE and planPeriods is present; any
            // other outcome, or an exception, gives null, which means no period filter.
            Map<String, Object> result = PlanPeriodHelper.buildPlanPeriods(outlook.getPkValue(), planDate);
            if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
                return null;
            }

            List<PlanPeriod> periods = (List<PlanPeriod>) result.get("planPeriods");
            if (periods == null) {
                return null;
            }
            Set<String> names = new HashSet<>(periods.size());
            for (PlanPeriod pp : periods) {
                // Only periods of the by-period show type contribute names; if none qualify the
                // set is empty, which the caller also treats as no filter.
                if (PlanPeriodShowTypeEnum.BY_PERIOD.getValue().equals(pp.getShowType())) {
                    String name = pp.getName();
                    if (name != null) {
                        names.add(name);
                    }
                }
            }
            return names;
        } catch (Exception e) {
            logger.warn("MpsRccpAnalysisFormPlugin.getPeriodNames failed, skip filter", e);
            return null;
        }
    }

    /**
     * 从过滤条件中获取阈值
     *
     * @param filter       报表过滤条件
     * @param fieldKey     字段标识（warn_threshold / danger_threshold）
     * @param defaultValue 默认值
     * @return BigDecimal 阈值
     */
    private BigDecimal getThreshold(FilterInfo filter, String fieldKey, BigDecimal defaultValue) {
        if (filter == null) {
            return defaultValue;
        }
        // A threshold missing from the filter falls back to the default, as does a null filter.
        BigDecimal value = filter.getBigDecimal(fieldKey);
        return value != null ? value : defaultValue;
    }

    /** 卡片1：总体产能利用率（总负荷 / 总产能） */
    private JSONObject buildOverallUtilCard(BigDecimal totalLoad, BigDecimal totalCap, BigDecimal warn, BigDecimal danger) {
        BigDecimal utilRate = BigDecimal.ZERO;
        // Zero or negative capacity leaves the rate at 0 instead of dividing. For example, load
        // 230 over capacity 200 gives 1.1500, shown as 115.00%, which is orange with the default
        // 1.0/1.2 thresholds.
        if (totalCap.compareTo(BigDecimal.ZERO) > 0) {
            utilRate = totalLoad.divide(totalCap, 4, RoundingMode.HALF_UP);
        }
        String valueText = utilRate.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
        String color = determineUtilColor(utilRate, warn, danger);
        String title = ResManager.loadKDString("总体产能利用率", "MpsRccpAnalysisFormPlugin_3", "mmc-mps-report", new Object[0]);
        return buildSimpleCard(CARD_ID_OVERALL_UTIL, title, valueText, color);
    }

    /** 卡片2：超负荷期间数 */
    private JSONObject buildOverloadCountCard(int count) {
        String valueText = String.valueOf(count);
        // Green only when no period exceeds 100%.
        String color = (count == 0) ? "#52C41A" : "#FF4D4F";
        String title = ResManager.loadKDString("超负荷期间数", "MpsRccpAnalysisFormPlugin_4", "mmc-mps-report", new Object[0]);
        return buildSimpleCard(CARD_ID_OVERLOAD_CNT, title, valueText, color);
    }

    /** 卡片3：峰值产能利用率 */
    private JSONObject buildPeakUtilCard(BigDecimal peakRate) {
        // A peak of 1.25 shows as 125.00% and is red; exactly 1 stays green.
        String valueText = peakRate.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
        String color = (peakRate.compareTo(BigDecimal.ONE) <= 0) ? "#52C41A" : "#FF4D4F";
        String title = ResManager.loadKDString("峰值产能利用率", "MpsRccpAnalysisFormPlugin_5", "mmc-mps-report", new Object[0]);
        return buildSimpleCard(CARD_ID_PEAK_UTIL, title, valueText, color);
    }

    /** 卡片4：总产能/总负荷 */
    private JSONObject buildCapaLoadCard(BigDecimal totalCap, BigDecimal totalLoad) {
        // Both totals are rounded half-up to whole hours, so 200.4 and 230.5 give "200h/231h"; the
        // card is green when capacity covers load, ties included.
        String valueText = totalCap.setScale(0, RoundingMode.HALF_UP) + "h/" + totalLoad.setScale(0, RoundingMode.HALF_UP) + "h";
        String color = (totalCap.compareTo(totalLoad) >= 0) ? "#52C41A" : "#FF4D4F";
        String title = ResManager.loadKDString("总产能/总负荷", "MpsRccpAnalysisFormPlugin_6", "mmc-mps-report", new Object[0]);
        return buildSimpleCard(CARD_ID_CAPA_LOAD, title, valueText, color);
    }

    /** 简单文本卡片（无图表） */
    private JSONObject buildSimpleCard(String id, String title, String totalText, String color) {
        JSONObject card = new JSONObject();
        card.put("id", id);
        card.put("title", title);
        card.put("totalText", totalText);
        card.put("color", color);
        // Each of the four cards takes 23% of the row width.
        card.put("width", "23%");
        return card;
    }

    /** 根据利用率判定颜色：<=warn 绿，<=danger 橙，>danger 红 */
    private String determineUtilColor(BigDecimal rate, BigDecimal warn, BigDecimal danger) {
        // Both bounds are inclusive: a rate equal to warn is green, and a rate equal to danger is
        // orange. If warn is set above danger, any rate above warn is also above danger, so orange
        // never appears.
        if (rate.compareTo(warn) <= 0) {
            return "#52C41A";
        }
        if (rate.compareTo(danger) <= 0) {
            return "#FA8C16";
        }
        return "#FF4D4F";
    }

    /** 将 cards 数组发送到前端统计卡片控件 */
    private void sendCardGroupData(JSONArray cards) {
        JSONObject data = new JSONObject();
        data.put("clickable", Boolean.FALSE);
        data.put("multiple", Boolean.FALSE);
        data.put("direction", "horizontal");
        // A new id on every send makes each payload differ from the previous one.
        data.put("randomId", ID.genStringId());
        data.put("cards", cards);
        // Without the card control, the data is dropped silently.
        CustomControl control = getControl(STATISTIC_CARD_CONTROL);
        if (control != null) {
            control.setData(data);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Each check throws KDBizException, which aborts the query with its message; the log id is
        // the hidden calculatelogx value, not the displayed number.
        Long logId = (Long) this.getModel().getValue(CALCULATELOGX);
        if (logId == null || logId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString(
                    "分析运算号不能为空，请先选择粗能力分析运算日志。", "MpsRccpAnalysisFormPlugin_0", "mmc-mps-report", new Object[0]));
        }
        DynamicObject outlook = (DynamicObject) this.getModel().getValue(F_OUTLOOK);
        if (outlook == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "计划展示期不能为空，请先选择计划展示期。", "MpsRccpAnalysisFormPlugin_1", "mmc-mps-report", new Object[0]));
        }
        Date plandate = (Date) this.getModel().getValue(F_PLANDATE);
        if (plandate == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "计划日期不能为空，请先选择计划日期。", "MpsRccpAnalysisFormPlugin_2", "mmc-mps-report", new Object[0]));
        }

        // 生成本次查询的图表 reqId，写入自定义参数供 afterQuery 读取
        String reqId = "rccp_" + UUID.randomUUID().toString();
        queryParam.getCustomParam().put(MpsRccpAnalysisListQuery.CHART_REQ_ID_KEY, reqId);
    }

    // ==================== 图表清空 ====================

    /**
     * 清空图表控件数据
     */
    private void clearChart() {
        try {
            // Clears both the data and the graphics, then refreshes the control; exceptions are
            // ignored, so clearing a log never fails the field change.
            Chart chart = this.getControl(CUSTOM_CHART_AP);
            if (chart != null) {
                chart.clearData();
                chart.clearGraphic();
                this.getView().updateView(CUSTOM_CHART_AP);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // ==================== 条件格式（字体颜色分级） ====================

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Rules are appended after the parent's. Each rule matches one resloadstatus value and
        // colours only that column's text, so other values keep the default colour.
        super.setCellStyleRules(cellStyleRules);

        // 负荷状态 = "A" → 绿色字体
        CellStyleRule ruleA = new CellStyleRule();
        ruleA.setFieldKey("resloadstatus");
        ruleA.setForeColor("#2ECC71");
        ruleA.setCondition("resloadstatus = \"A\"");
        cellStyleRules.add(ruleA);

        // 负荷状态 = "B" → 蓝色字体
        CellStyleRule ruleB = new CellStyleRule();
        ruleB.setFieldKey("resloadstatus");
        ruleB.setForeColor("#1890FF");
        ruleB.setCondition("resloadstatus = \"B\"");
        cellStyleRules.add(ruleB);

        // 负荷状态 = "C" → 橙色字体
        CellStyleRule ruleC = new CellStyleRule();
        ruleC.setFieldKey("resloadstatus");
        ruleC.setForeColor("#F39C12");
        ruleC.setCondition("resloadstatus = \"C\"");
        cellStyleRules.add(ruleC);

        // 负荷状态 = "D" → 红色字体
        CellStyleRule ruleD = new CellStyleRule();
        ruleD.setFieldKey("resloadstatus");
        ruleD.setForeColor("#F54949");
        ruleD.setCondition("resloadstatus = \"D\"");
        cellStyleRules.add(ruleD);
    }
}
