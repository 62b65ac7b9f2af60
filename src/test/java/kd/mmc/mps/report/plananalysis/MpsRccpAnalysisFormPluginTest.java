/*
 * Exercises the rough-cut capacity analysis form, opened either from a parent page whose filter
 * fields are built here or on its own. The form fills its filters, searches, and fills the grid, a
 * chart and statistic cards. openFromParent registers a page called parent with JSON field
 * descriptors and passes that name as parentpageid; searched sets log, outlook, plan date and org,
 * then searches. rows, cards and axisMaxima read grid lines, card text with colour, and y-axis
 * maxima. The last test calls MpsRccpAnalysisListQuery directly to check that missing inputs give
 * an empty result.
 */
package kd.mmc.mps.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.plan.MpsPlanCacheManager;

class MpsRccpAnalysisFormPluginTest {
    static final String FORM = "mps_rccpanalysis_rpt";

    @BeforeEach
    void load() {
        MemoryStore.load(Path.of("src/test/resources/rccp.json"));
    }

    @AfterEach
    void close() {
        FormView.closeAll();
    }

    /**
     * Builds one parent-page field descriptor: basedata kinds name their entity, and the date kind
     * carries a yyyy-MM-dd string.
     */
    static JSONObject field(String key, String kind, String entity, Object value) {
        JSONObject f = new JSONObject();
        f.put("key", key);
        f.put("kind", kind);
        f.put("entity", entity);
        f.put("value", value);
        return f;
    }

    static FormView openFromParent(Object scheme, Object log, Object outlook, String date) {
        JSONArray fields = new JSONArray();
        fields.add(field("mpsschemefilter", "basedata", "mps_planscheme", scheme));
        fields.add(field("mpscalclogfilter", "basedata", "mps_plancaculate_log", log));
        fields.add(field("outlookfilter", "basedata", "plan_outlook", outlook));
        fields.add(field("datefilter", "date", null, date));
        // The org filter is sent empty in every case.
        fields.add(field("orgfilter", "basedata", "bos_org", null));
        FormView.page("parent", fields);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setCustomParam("parentpageid", "parent");
        return FormView.open(p);
    }

    /** The grid as "period cap load max min avg status" lines. */
    static List<String> rows(FormView v) {
        // Joins each row's values in the order the row map iterates them, which here is period,
        // capacity, load, max, min, avg and status.
        return v.getReportList().getRows().stream().map(r -> r.values().stream().map(String::valueOf)
            .collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    static List<String> cards(FormView v) {
        // Reads the cards array from the custom control's data and turns each card into its total
        // text and colour.
        JSONArray cards = ((JSONObject) ((CustomControl) v.getControl("mpsassstatistic")).getData()).getJSONArray("cards");
        List<String> out = new ArrayList<>();
        cards.forEach(c -> out.add(((JSONObject) c).getString("totalText") + " " + ((JSONObject) c).getString("color")));
        return out;
    }

    static List<Object> axisMaxima(FormView v) {
        // Reads the max property of each y-axis in order.
        return ((Chart) v.getControl("customchartap")).getYAxes().stream().map(a -> a.getProps().get("max"))
            .collect(Collectors.toList());
    }

    static FormView searched(Object log, Object outlook, String date, Object org) {
        FormView v = FormView.open(FORM);
        v.set("calculatelogx", log);
        v.set("outlook", outlook);
        v.set("plandate", date);
        v.set("planorg", org);
        v.search();
        return v;
    }

    @Test
    void parentPageFillsHidesAndSearchesIntoGridChartAndCards() {
        // Scheme, log and outlook are all 5001, and the plan date is 2024-03-04.
        FormView v = openFromParent(5001, 5001, 5001, "2024-03-04");
        // The log's number goes into the calculatelog text, and its id into calculatelogx.
        assertEquals("RCCP-5001", v.getModel().getValue("calculatelog"));
        assertEquals(5001L, v.getModel().getValue("calculatelogx"));
        assertFalse(v.isVisible("calculatelog") || v.isVisible("outlook") || v.isVisible("reportfilterap"));
        // The log's org calendar takes 2024-03-19 off; 2024-03-31 counts, 2024-04-01 is outside the outlook.
        assertEquals(List.of("2024-03-04 30.00 20.00 1.2000 0.4000 0.6667 C",
            "2024-03-11 20.00 26.00 1.5000 1.1000 1.3000 D", "2024-03-18 20.00 9.00 0.5000 0.4000 0.4500 A",
            "2024-03-25 20.00 3.00 0.3000 0 0.1500 A"), rows(v));
        // The avg column is load over capacity: 20/30 = 0.6667, 26/20 = 1.3, 9/20 = 0.45 and 3/20
        // = 0.15. The chart's third series shows these as percents, and the first card is 58/90 =
        // 64.44%.
        assertTrue(v.isVisible("statisticinfoap"));
        Chart chart = (Chart) v.getControl("customchartap");
        assertEquals("[03/04, 03/11, 03/18, 03/25]", String.valueOf(chart.getXAxes().get(0).getProps().get("data")));
        assertEquals("[66.67, 130.0, 45.0, 15.0]", String.valueOf(chart.getSeries().get(2).getProps().get("data")));
        assertEquals(List.of("64.44% #52C41A", "1 #FF4D4F", "130.00% #FF4D4F", "90h/58h #52C41A"), cards(v));
        // Nothing stays cached under the query's chart request id after the search.
        assertNull(MpsPlanCacheManager.get((String) v.getLastQuery().getCustomParam().get("rccpAnalysisChartReqId")));
        // Cell style rules colour rows by resloadstatus, A to D.
        assertEquals("resloadstatus = \"A\" #2ECC71, resloadstatus = \"B\" #1890FF, resloadstatus = \"C\" #F39C12, "
            + "resloadstatus = \"D\" #F54949", v.getReportList().getCellStyleRules().stream()
                .map(r -> r.getCondition() + " " + r.getForeColor()).collect(Collectors.joining(", ")));
    }

    @Test
    void parentChecksRunInOrderAndTheFirstFailureGoesToLocalStorage() {
        // Each case fills one more parent field than the one before it, so the message names the
        // first check that fails. Scheme 5002 lacks the RCCP setting, logs 5002 and 5004 have no
        // matching run under scheme 5001, and log 5003 is still running.
        Object[][] cases = {
            {null, null, null, null, "请先选择MPS计划方案。"},
            {5002, null, null, null, "请先选择MPS计划运算号。"},
            {5002, 5002, null, null, "MPS计划方案未设置粗能力分析，请先进行设置。"},
            {5001, 5002, null, null, "未找到粗能力分析对应的运算记录，请先点击粗能力分析重算。"},
            {5001, 5004, null, null, "未找到粗能力分析对应的运算记录，请先点击粗能力分析重算。"},
            {5001, 5003, null, null, "粗能力分析运算（RCCP-5003）尚未正常结束（当前状态：运算中），请稍后查看或重新运算。"},
            {5001, 5001, null, null, "请先选择计划展示期。"},
            {5001, 5001, 5001, null, "请先选择计划日期。"}};
        for (Object[] c : cases) {
            FormView v = openFromParent(c[0], c[1], c[2], (String) c[3]);
            // The failure message goes into local storage under mps_drawer_result, and neither the
            // log nor a query is set.
            assertEquals(c[4], v.getLocalStorage().get("mps_drawer_result"));
            assertNull(v.getModel().getValue("calculatelog"));
            assertNull(v.getLastQuery());
        }
    }

    @Test
    void withoutParentTheNewestCompletedLogIsFilledAndPickedOrClearedByTheUser() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        // A parentpageid naming no page opens as a standalone form: the newest completed log,
        // 5001, is filled, local storage stays empty and nothing is searched.
        p.setCustomParam("parentpageid", "nopage");
        FormView v = FormView.open(p);
        assertEquals(5001L, v.getModel().getValue("calculatelogx"));
        assertTrue(v.getLocalStorage().isEmpty());
        assertNull(v.getLastQuery());
        assertFalse(v.isVisible("statisticinfoap"));
        // The first two searches each add a message, one for the missing outlook and one for the
        // missing plan date; the third has every filter and draws three chart series.
        v.search();
        v.set("outlook", 5001);
        v.search();
        v.set("plandate", "2024-03-04");
        v.search();
        assertEquals(List.of("计划展示期不能为空，请先选择计划展示期。", "计划日期不能为空，请先选择计划日期。"), v.getMessages());
        assertEquals(3, ((Chart) v.getControl("customchartap")).getSeries().size());
        // Clearing the log text resets calculatelogx to 0 and empties the chart, and the next
        // search adds the log-required message.
        v.set("calculatelog", null);
        assertEquals(0L, v.getModel().getValue("calculatelogx"));
        assertTrue(((Chart) v.getControl("customchartap")).getSeries().isEmpty());
        v.search();
        assertEquals("分析运算号不能为空，请先选择粗能力分析运算日志。", v.getMessages().get(2));
        // Clicking the log field shows a lookup of logs 5001 and 5002, and picking 5002 sets both
        // the text and the id.
        v.click("calculatelog");
        assertEquals(List.of(5001L, 5002L), FormView.lookup((kd.bos.list.ListShowParameter) v.getShownForms().get(0)));
        v.pick(5002);
        assertEquals("RCCP-5002", v.getModel().getValue("calculatelog"));
        assertEquals(5002L, v.getModel().getValue("calculatelogx"));
    }

    /**
     * Periods start at the plan date, so the 2024-03-04 week is gone. The 2024-03-18 week's
     * capacity rises from 20 to 30, and the 2024-04-01 week shows load 10 against capacity 0 with
     * rates 0 and status A.
     */
    @Test
    void periodsRunFromThePlanDateAndThePlanOrgsCalendarWinsOverTheLogsOrg() {
        // Org 5002 has no calendar, so 2024-03-19 keeps its 10 h; 2024-04-01 now lies in the last period.
        assertEquals(List.of("2024-03-11 20.00 26.00 1.5000 1.1000 1.3000 D",
            "2024-03-18 30.00 9.00 0.5000 0.2000 0.3000 A", "2024-03-25 20.00 3.00 0.3000 0 0.1500 A",
            "2024-04-01 0 10.00 0 0 0 A"), rows(searched(5001, 5001, "2024-03-11", 5002)));
    }

    @Test
    void aSearchWithoutRowsHidesTheFiguresOfTheSearchBefore() {
        // The search for log 5999 returns no rows and hides the statistic panel that the previous
        // search showed.
        FormView v = searched(5001, 5001, "2024-03-04", null);
        assertTrue(v.isVisible("statisticinfoap"));
        v.set("calculatelogx", 5999L);
        v.search();
        assertTrue(v.getReportList().getRows().isEmpty());
        assertFalse(v.isVisible("statisticinfoap"));
    }

    @Test
    void periodsWithoutDetailRowsAreZeroWithStatusA() {
        // A period with no detail rows shows zeros and status A, and log 5002 leaves all four
        // periods at zero.
        assertEquals("2024-02-26 0 0.00 0 0 0 A", rows(searched(5001, 5001, "2024-02-26", null)).get(0));
        assertEquals(List.of("2024-03-04 0 0 0 0 0 A", "2024-03-11 0 0 0 0 0 A", "2024-03-18 0 0 0 0 0 A",
            "2024-03-25 0 0 0 0 0 A"), rows(searched(5002, 5001, "2024-03-04", null)));
    }

    @Test
    void cardsCountPeriodsShownByPeriodAndColourByTheThresholds() {
        // Outlook 5002 shows its fourth week otherwise, so the cards sum three periods: 55 h over 70 h.
        FormView v = searched(5001, 5002, "2024-03-04", null);
        // Four rows show, but the cards cover three periods: 55/70 = 78.57%.
        assertEquals(4, v.getReportList().getRows().size());
        assertEquals(List.of("78.57% #52C41A", "1 #FF4D4F", "130.00% #FF4D4F", "70h/55h #52C41A"), cards(v));
        // With warn 0.5 and danger 0.8, 78.57% lies between the two and turns orange. Lowering
        // danger to 0.78 puts it above and makes it red.
        v.set("warn_threshold", "0.5");
        v.set("danger_threshold", "0.8");
        v.search();
        assertEquals("78.57% #FA8C16", cards(v).get(0));
        v.set("danger_threshold", "0.78");
        v.search();
        assertEquals("78.57% #FF4D4F", cards(v).get(0));
    }

    @Test
    void axisMaximaRiseToTheNextMultipleOfFive() {
        // A rate peak of 130 gives 135, not 130, so the axis rises to the next multiple of five
        // strictly above; with no load both axes get 5.
        assertEquals(List.of(30, 135), axisMaxima(searched(5001, 5001, "2024-03-11", null)));
        assertEquals(List.of(5, 5), axisMaxima(searched(5002, 5001, "2024-03-04", null)));
    }

    @Test
    void queryWithoutLogOutlookOrPlanDateGivesAnEmptyResult() throws Throwable {
        // The outlook record is passed as a filter value, as the form would pass it.
        Object outlook = BusinessDataServiceHelper.loadSingleFromCache(5001L, "plan_outlook");
        Date day = new Date(java.sql.Date.valueOf("2024-03-04").getTime());
        // Log 0, the unknown log 5999, a null outlook and a null plan date each give an empty data
        // set that still has seven fields.
        Object[][] cases = {{0L, outlook, day}, {5999L, outlook, day}, {5001L, null, day}, {5001L, outlook, null}};
        for (Object[] c : cases) {
            ReportQueryParam qp = new ReportQueryParam();
            qp.getFilter().addFilterItem("calculatelogx", c[0]);
            qp.getFilter().addFilterItem("outlook", c[1]);
            qp.getFilter().addFilterItem("plandate", c[2]);
            // try-with-resources closes each data set after it is checked.
            try (DataSet ds = new MpsRccpAnalysisListQuery().query(qp, null)) {
                assertEquals(7, ds.getRowMeta().getFields().length);
                assertFalse(ds.hasNext());
            }
        }
    }
}
