/*
 * Tests the replace-log report form against the rows of replacelog.json, which are reloaded before
 * each test so that every test starts from the same store. Each test opens the form through
 * FormView, sets filters, runs search or a lookup, and checks the grid rows, the tips or the
 * lookup ids. The store has to be loaded before the form is opened, because the form fills its
 * default run log when it opens. FormView.closeAll after each test clears the forms a test left
 * open.
 */
package kd.mmc.mps.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

class MpsReplaceLogRptPluginTest {
    /**
     * The tip that both empty-run-log tests compare the whole tips list against.
     */
    static final String NO_LOG = "计划运算号不能为空。";

    @BeforeEach
    void load() {
        MemoryStore.load(Path.of("src/test/resources/replacelog.json"));
    }

    @AfterEach
    void close() {
        FormView.closeAll();
    }

    /**
     * Gives the primary key of a reference field's DynamicObject, or null when the field is empty,
     * so asserts can compare against plain longs such as 2001L.
     */
    static Object id(FormView v, String key) {
        DynamicObject o = (DynamicObject) v.getModel().getValue(key);
        return o == null ? null : o.getPkValue();
    }

    /**
     * Gives the "id" of every grid row in grid order; the order counts, since callers compare
     * against List.of.
     */
    static List<Object> ids(FormView v) {
        return v.getReportList().getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void searchListsTheDefaultRunsRecordsInOrderAndNarrowsByMaterial() {
        FormView v = FormView.open("mps_replacelog_rpt");
        // The default run log has to be set on open, before any search runs.
        assertEquals(2001L, id(v, "filter_runlog"));
        v.search();
        // All five records are expected, with ids descending.
        assertEquals(List.of(2005L, 2004L, 2003L, 2002L, 2001L), ids(v));
        assertEquals("L1", v.getReportList().getRows().get(0).get("runlogno"));
        v.set("filter_material", 2002L);
        v.search();
        assertEquals(List.of(2002L), ids(v));
        assertTrue(v.getTips().isEmpty());
    }

    @Test
    void runLogLookupShowsCompletedUnclearedLogsOfAnyOrg() {
        // f7 gives the list parameter that the run-log field would show, and FormView.lookup runs
        // it against the store.
        ListShowParameter p = FormView.open("mps_replacelog_rpt").f7("filter_runlog");
        assertEquals(List.of(2004L, 2001L), FormView.lookup(p));
        assertFalse(p.isShowUsed());
        assertFalse(p.isShowApproved());
    }

    @Test
    void emptyRunLogGivesTheTipAndRunsNoQuery() {
        FormView v = FormView.open("mps_replacelog_rpt");
        v.set("filter_runlog", null);
        v.search();
        assertEquals(List.of(NO_LOG), v.getTips());
        // An empty column list shows that the search built no report at all.
        assertTrue(v.getReportList().getColumns().isEmpty());
    }

    @Test
    void noCompletedUnclearedLogLeavesTheRunLogEmpty() {
        // These log rows replace the run-log data of the JSON file; per the test name, neither of
        // them qualifies as a default.
        MemoryStore.loadJson("{\"mps_plancaculate_log\": {\"fields\": {\"id\": \"long\", \"number\": \"string\","
            + " \"calculatestatus\": \"string\", \"clearstatus\": \"string\", \"startdate\": \"date\"}, \"rows\": ["
            + "{\"id\": 2002, \"calculatestatus\": \"A\", \"clearstatus\": \"B\", \"startdate\": \"2024-03-05\"},"
            + "{\"id\": 2003, \"calculatestatus\": \"B\", \"startdate\": \"2024-03-08\"}]}}");
        FormView v = FormView.open("mps_replacelog_rpt");
        assertNull(id(v, "filter_runlog"));
        // The exception-details report reads its calclogno default from the same log data, so it
        // has to be empty as well.
        assertNull(id(FormView.open("mps_exceptiondetails_rpt"), "calclogno"));
        v.search();
        // With no default log, a search straight after opening gives the same tip as clearing the
        // field by hand.
        assertEquals(List.of(NO_LOG), v.getTips());
    }
}
