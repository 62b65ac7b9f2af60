/*
 * Exercises the detailed list report: opening it from a link with custom parameters, the tip for
 * missing required filters, the calc log and exception lookups, and the grid's bill links and
 * show-exceptions operation. A real search stops with an error at a blank operator in its query,
 * so withRows loads rows into the grid directly. last returns the most recently shown form. Each
 * test loads the details fixture first and closes all views afterwards.
 */
package kd.mmc.mps.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

class MpsDetailedListRptPluginTest {
    static final String FORM = "mps_detailedlist_rpt";

    @BeforeEach
    void load() {
        MemoryStore.load(Path.of("src/test/resources/details.json"));
    }

    @AfterEach
    void close() {
        FormView.closeAll();
    }

    /** Opens the form from a bare page, as the summary list's material link does. */
    static FormView openFromLink(FormShowParameter p) {
        // Shows the form from a page with an empty field list and returns the first view that page
        // opened.
        FormView page = FormView.page("opener", new JSONArray());
        page.showForm(p);
        return page.getOpenedViews().get(0);
    }

    /** The grid as the host would show it: the query itself stops at its blank operator. */
    static FormView withRows(List<Map<String, Object>> rows) {
        FormView v = FormView.open(FORM);
        // The column list is left empty; link and op only need row values.
        v.getReportList().setData(new ArrayList<>(), rows);
        return v;
    }

    static FormShowParameter last(FormView v) {
        // Throws when no form has been shown yet.
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    @Test
    void openedByLinkFillsTheFilterAndSearchesUntilTheBlankOperator() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        // Log, org, material and exception are passed as ids, while attribute and light are plain
        // values.
        Map.of("calclogno", 4101L, "planorg", 4001L, "materialnumber", 4301L, "materialattr", "10040",
            "filter_exceptions", 4401L, "filter_exceptions_light", "red").forEach(p::setCustomParam);
        FormView v = openFromLink(p);
        // Each id parameter resolves to its record, and the record's number is read back.
        assertEquals("LOG4101 ORG4001 MAT4301 101", String.join(" ",
            List.of("calclogno", "planorg", "materialnumber", "filter_exceptions").stream()
                .map(k -> v.getModel().getDataEntity().getString(k + ".number")).toList()));
        assertEquals("10040 red", v.getModel().getValue("materialattr") + " " + v.getModel().getValue("filter_exceptions_light"));
        // The search run on open ends in the blank-operator error on materialattr.
        assertTrue(v.getErrors().get(0).getMessage().contains("operator \"\" on entryentity.materialattr"));

        FormView plain = FormView.open(FORM);
        // Opened without parameters, no material is set and no query runs.
        assertNull(plain.getModel().getValue("materialnumber"));
        assertNull(plain.getLastQuery());
    }

    @Test
    void searchWithoutLogMaterialOrAttributeNamesThemInOneTip() {
        FormView v = FormView.open(FORM);
        v.search();
        // The first search misses material and attribute. After the log is cleared and a blank
        // attribute is set, the second search names log and attribute, so a blank attribute counts
        // as missing.
        v.set("calclogno", null);
        v.set("materialnumber", 4301L);
        v.set("materialattr", " ");
        v.search();
        assertEquals(List.of("请填写以下过滤条件：“物料编码”、“物料属性”。", "请填写以下过滤条件：“计划运算号”、“物料属性”。"), v.getTips());
        // Missing filters leave the grid without columns.
        assertTrue(v.getReportList().getColumns().isEmpty());
    }

    @Test
    void lookupsHideClearedLogsAndLimitExceptionsToTheLogsOrg() {
        FormView v = FormView.open(FORM);
        // Only log 4101 is offered in the log lookup.
        assertEquals(List.of(4101L), FormView.lookup(v.f7("calclogno")));
        // Exceptions open through the list F7 form. With the default log, only 4401 to 4403
        // appear; clearing the log adds 4404.
        ListShowParameter p = v.f7("filter_exceptions");
        assertEquals("bos_listf7", p.getFormId());
        assertEquals(List.of(4401L, 4402L, 4403L), FormView.lookup(p));
        v.set("calclogno", null);
        assertEquals(List.of(4401L, 4402L, 4403L, 4404L), FormView.lookup(v.f7("filter_exceptions")));
    }

    @Test
    void billLinkOpensTheBillReadOnlyOrTellsItIsDeleted() {
        FormView v = withRows(List.of(
            Map.of("billno", "PO4702", "billentity", "pm_purorderbill", "billid", "4702", "billtype", "PO"),
            Map.of("billno", "PO4701", "billentity", "pm_purorderbill", "billid", "4701", "billtype", "PO")));
        // link takes a 1-based row. The source link on row 1 opens bill 4702 in view status in a
        // new tab.
        v.link("source", 1);
        FormShowParameter p = last(v);
        assertEquals("pm_purorderbill 4702 VIEW MainNewTabPage",
            p.getFormId() + " " + p.getPkId() + " " + p.getStatus() + " " + p.getOpenStyle().getShowType());
        // Bill 4701 on row 2 is treated as deleted: a tip appears and the shown-form count stays
        // at 1.
        v.link("billno", 2);
        assertEquals(List.of("PO数据已删除。"), v.getTips());
        assertEquals(1, v.getShownForms().size());
    }

    @Test
    void demandDataOpensThePlanDataFormOfItsVersionType() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : new String[] {"4801", "4802", "4803"}) {
            // All three rows point at mds_data, and each record opens a different plan data form.
            rows.add(Map.of("billno", "MDS", "billentity", "mds_data", "billid", id, "billtype", "MDS"));
        }
        FormView v = withRows(rows);
        List<String> opened = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            v.link("billno", i);
            opened.add(last(v).getFormId() + " " + last(v).getPkId());
        }
        assertEquals(List.of("mds_mdsplandata 4851", "mds_forecastplandata 4852", "mds_dpsplandata 4853"), opened);
    }

    @Test
    void showExceptionsSendsTheEntryIdsOfRowsWithExceptions() {
        // A blank exceptionnumber counts as no exception, and an entryid may hold several
        // comma-separated ids.
        FormView v = withRows(List.of(Map.of("entryid", "4511", "exceptionnumber", "101"),
            Map.of("entryid", "4512", "exceptionnumber", " "), Map.of("entryid", "4513,4514", "exceptionnumber", "102")));
        v.set("materialnumber", 4301L);
        v.set("materialattr", "10040");
        // With no rows selected, every row is checked. Ids of rows with an exception are joined by
        // commas and sent to a modal form with the log, material and attribute.
        v.op("showexcptions");
        FormShowParameter p = last(v);
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals(Map.of("calclogno", 4101L, "materialnumber", 4301L, "materialattr", "10040",
            "exrowids", "4511,4513,4514"), p.getCustomParams());
        FormView details = v.getOpenedViews().get(0);
        assertEquals("4511,4513,4514", details.getModel().getValue("exrowids_tag"));
        // The opened form keeps the ids in exrowids_tag, and its query stops at the blank operator
        // on entryentity.id.
        assertTrue(details.getErrors().get(0).getMessage().contains("operator \"\" on entryentity.id"));

        // Selecting only row 3 sends just its two ids. Row 2 has no exception, so selecting it
        // gives a tip.
        v.selectRows(3);
        v.op("showexcptions");
        assertEquals("4513,4514", last(v).getCustomParam("exrowids"));
        v.selectRows(2);
        v.op("showexcptions");
        assertEquals(List.of("不存在例外信息，无需展示。"), v.getTips());
    }
}
