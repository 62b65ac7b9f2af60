/*
 * Exercises the exception detail report, opened by hand or with custom parameters. The light
 * parameter picks a colour filter. Opening by link hides the filter panel and toolbar. The grid
 * has one row per exception code and name, with duplicates counted, and a missing log gives a tip.
 * rows flattens each grid row into one string so order and values are compared in one assertion.
 */
package kd.mmc.mps.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

class MpsExceptionDetailListRptPluginTest {
    static final String FORM = "mps_exceptiondetails_rpt";

    @BeforeEach
    void load() {
        MemoryStore.load(Path.of("src/test/resources/details.json"));
    }

    @AfterEach
    void close() {
        FormView.closeAll();
    }

    static FormView open(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        // Each entry becomes a custom parameter of the shown form.
        params.forEach(p::setCustomParam);
        return FormView.open(p);
    }

    /** Each grid row as "code|name|light|description|priority|count". */
    static List<String> rows(FormView v) {
        return v.getReportList().getRows().stream().map(r -> r.get("exceptionnumber") + "|" + r.get("exception") + "|"
            + r.get("light") + "|" + r.get("description") + "|" + r.get("priority") + "|" + r.get("count")).toList();
    }

    @Test
    void openedByLinkFillsHidesTheFilterAndShowsThatLightsRows() {
        FormView v = open(Map.of("calclogno", 4101L, "materialnumber", 4301L, "materialattr", "10040", "light", "redlight"));
        assertEquals("LOG4101 red", v.getModel().getDataEntity().getString("calclogno.number") + " "
            + v.getModel().getValue("filter_exceptions_light"));
        // Opened with parameters, neither the filter panel nor the toolbar is visible.
        assertFalse(v.isVisible("reportfilterap") || v.isVisible("toolbarap"));
        assertEquals(List.of("101|Short|red|Supply short|1|2"), rows(v));
    }

    @Test
    void lightOfTheLinkMapsToItsColour() {
        // yellowlight maps to yellow and greenlight to green, and only rows of that colour appear.
        for (String[] light : new String[][] {{"yellowlight", "yellow"}, {"greenlight", "green"}}) {
            FormView v = open(Map.of("calclogno", 4101L, "light", light[0]));
            assertEquals(light[1], v.getModel().getValue("filter_exceptions_light"));
            assertEquals(List.of(light[1]), v.getReportList().getRows().stream().map(r -> r.get("light")).distinct().toList());
        }
        FormView v = open(Map.of("calclogno", 4101L, "light", "redlight"));
        v.set("filter_exceptions_light", "red,yellow"); // the rows of either light
        v.search();
        // The two 102 rows differ in name, blank or Late, so each keeps its own row and count.
        assertEquals(List.of("101|Short|red|Supply short|1|2", "102| |yellow|Supply late|2|1",
            "102|Late|yellow|Supply late|2|2"), rows(v));
    }

    @Test
    void withoutRowIdsEachCodeOfBothSidesIsARowWithNamesAlignedAndDuplicatesCounted() {
        FormView v = FormView.open(FORM);
        assertTrue(v.isVisible("reportfilterap"));
        // A code seen both with and without its name becomes two rows, counted apart.
        v.search();
        // entry 4511: demand 113,101,102 named 113 and Short, supply 102 Late;
        // entry 4512: demand 101,113,102 named Short and Late (113 without its name)
        assertEquals(List.of("113|异常113|green|Code 113|3|1", "101|Short|red|Supply short|1|2",
            "102| |yellow|Supply late|2|1", "102|Late|yellow|Supply late|2|2", "113| |green|Code 113|3|1"), rows(v));
    }

    @Test
    void noLogGivesTheTipAndRowIdsStopAtTheBlankOperator() {
        FormView v = FormView.open(FORM);
        v.set("calclogno", null);
        v.search();
        assertEquals(1, v.getTips().size());
        assertTrue(v.getReportList().getColumns().isEmpty());
        // Passing exrowids makes the open itself throw, because the id condition carries a blank
        // operator.
        Exception e = assertThrows(IllegalArgumentException.class, () -> open(Map.of("calclogno", 4101L, "exrowids", "4511")));
        assertTrue(e.getMessage().contains("operator \"\" on entryentity.id"));
    }
}
