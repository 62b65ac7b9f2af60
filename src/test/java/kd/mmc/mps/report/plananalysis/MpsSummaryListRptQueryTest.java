/*
 * Checks the merged summary rows and the column layout that the summary form's search produces
 * from summarylist.json. Each test opens a fresh form with attributes 10030 and 10040 set, adjusts
 * filters, searches and reads the grid. row finds one row by its material, attribute and org; qty
 * reads a quantity through the column tree, matching the group by field key and the child by
 * caption; keys renders the grid as "material/attribute/org" strings in grid order. The expected
 * numbers follow from the log rows of the JSON file, as the inline comments trace.
 */
package kd.mmc.mps.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

/** The summary rows as the form's search shows them (data: src/test/resources/summarylist.json). */
class MpsSummaryListRptQueryTest {
    private FormView v;

    @BeforeEach
    void open() {
        FormView.closeAll();
        MemoryStore.load(Path.of("src/test/resources/summarylist.json"));
        v = FormView.open("mps_summarylist_rpt");
        // All tests search with these two attributes only.
        v.set("attrs", "10030,10040");
    }

    @AfterEach
    void close() {
        FormView.closeAll();
    }

    /** The row of one material, attribute and org, or null. */
    private Map<String, Object> row(long material, String attr, long org) {
        for (Map<String, Object> r : v.getReportList().getRows()) {
            // material and org are autoboxed to Long here, so a row holding an Integer of the same
            // value would never match.
            if (r.get("material").equals(material) && r.get("materialattr").equals(attr) && r.get("org").equals(org)) {
                return r;
            }
        }
        return null;
    }

    /** The value under the type column captioned so in a group; null when the group has no such column. */
    private Integer qty(Map<String, Object> r, String group, String caption) {
        // Only the top-level column whose field key equals the group is searched; its children are
        // matched by caption text, and the row value under the child's field key is read as an
        // int.
        for (AbstractReportColumn g : v.getReportList().getColumns()) {
            if (g.getFieldKey().equals(group)) {
                for (AbstractReportColumn c : ((ReportColumnGroup) g).getChildren()) {
                    if (c.getCaption().toString().equals(caption)) {
                        return ((Number) r.get(c.getFieldKey())).intValue();
                    }
                }
            }
        }
        return null;
    }

    private List<String> keys() {
        List<String> out = new ArrayList<>();
        // For example, "3061/10030/3001" for material 3061, attribute 10030 and org 3001.
        v.getReportList().getRows().forEach(r -> out.add(r.get("material") + "/" + r.get("materialattr") + "/" + r.get("org")));
        return out;
    }

    @Test
    void searchMergesTheLogRowsPerDimensionsInOrder() {
        v.set("calshowtotal", true);
        v.search();
        // log 3022's row and the attribute 10050 stay out; rows ordered by material, attribute, org
        assertEquals(List.of("3061/10030/3001", "3061/10030/3002", "3061/10040/3002", "3062/10030/3002",
            "3062/10040/3001", "3063/10030/3001"), keys());
        Map<String, Object> r = row(3061, "10030", 3001);
        assertEquals(3031L, r.get("unit"));
        // The ids of the three log rows merged into this summary row, in descending order.
        assertEquals("3203,3202,3201", r.get("rowids"));
        assertEquals(20, ((Number) r.get("useqty")).intValue());
        List<String> columns = new ArrayList<>();
        for (AbstractReportColumn c : v.getReportList().getColumns()) {
            columns.add(c.getFieldKey());
            if (c instanceof ReportColumnGroup) {
                for (AbstractReportColumn child : ((ReportColumnGroup) c).getChildren()) {
                    // Every child column of each group must have summary 1; the third argument
                    // names the failing column in the message.
                    assertEquals(1, ((DecimalReportColumn) child).getSummary(), child.getFieldKey());
                }
            }
        }
        assertEquals(List.of("material", "materialattr", "unit", "operator", "org", "useqty", "exceptionnumber",
            "redlight", "yellowlight", "greenlight", "require", "supply", "thisgen"), columns);
        // Index 5 is useqty in the list above, so the plain quantity column is summed as well.
        assertEquals(1, ((DecimalReportColumn) v.getReportList().getColumns().get(5)).getSummary());
    }

    @Test
    void supplyIsTheDemandWhenCoveredElseTheSupplyAndDemandIsNegated() {
        v.search();
        Map<String, Object> r = row(3061, "10030", 3001);
        // 3201: demand 30 of supply 50 -> 30; 3202: demand 20, supply 0 -> 0
        assertEquals(30, qty(r, "supply", "Purchase order"));
        // Demand is negated: sales order 30 and forecast 20 give -30 and -20, and their total is
        // -50.
        assertEquals(-30, qty(r, "require", "Sales order"));
        assertEquals(-20, qty(r, "require", "Forecast"));
        assertEquals(-50, qty(r, "require", "合计"));
        // 3206: demand 80 against supply 50 -> 50
        assertEquals(50, qty(row(3062, "10030", 3002), "supply", "Purchase order"));
        // inventory-level demand has no column and adds nothing
        assertEquals(0, qty(row(3062, "10040", 3001), "require", "合计"));
    }

    @Test
    void zeroRowWithExceptionIsSkippedAndLightsComeFromTheLogOrgsDefinitions() {
        v.search();
        Map<String, Object> r = row(3061, "10030", 3001);
        // 3204 (nothing to match, exception E02 yellow) is left out: no row id, no light
        assertEquals("3201,3203", r.get("exrowids"));
        assertEquals("E01,E03", r.get("exceptionnumber"));
        // The order is red, yellow, green, as lights builds it: one red, no yellow, one green.
        assertEquals(List.of(1, 0, 1), lights(r));
        // E01 is red for the log's org 3001, green only for org 3002: the row of org 3002 counts red
        assertEquals(List.of(1, 1, 0), lights(row(3062, "10030", 3002)));
        v.set("filter_exceptions_light", "yellow");
        v.search();
        // A light filter keeps only the rows that have at least one exception of that colour.
        assertEquals(List.of("3061/10040/3002", "3062/10030/3002"), keys());
        v.set("filter_exceptions_light", "red,green");
        v.search();
        // A comma list is expected to keep the rows that match any of its colours.
        assertEquals(List.of("3061/10030/3001", "3062/10030/3002"), keys());
    }

    private static List<Integer> lights(Map<String, Object> r) {
        return List.of(((Number) r.get("redlight")).intValue(), ((Number) r.get("yellowlight")).intValue(),
            ((Number) r.get("greenlight")).intValue());
    }

    @Test
    void newPlanAndCollaborativeOrdersAreThisPeriodSupply() {
        v.search();
        Map<String, Object> r = row(3061, "10030", 3001);
        assertEquals(40, qty(r, "thisgen", "新建计划订单"));
        // The supply total of 30 leaves out the 40 counted under thisgen, and the supply group has
        // no column for new plan orders.
        assertEquals(30, qty(r, "supply", "合计"));
        assertNull(qty(r, "supply", "新建计划订单"));
        assertEquals(10, qty(row(3062, "10040", 3001), "thisgen", "新创建协同订单"));
        // a plan order that is not newly created stays a supply type
        Map<String, Object> firm = row(3062, "10030", 3002);
        assertEquals(5, qty(firm, "supply", "Firm plan order"));
        // For this row, useqty comes out as -25.
        assertEquals(-25, ((Number) firm.get("useqty")).intValue());
    }

    @Test
    void filtersNarrowTheRows() {
        v.set("filter_org", 3002L);
        v.search();
        // A single org keeps only that org's three rows, still ordered by material and attribute.
        assertEquals(List.of("3061/10030/3002", "3061/10040/3002", "3062/10030/3002"), keys());
        v.set("filter_org", null);
        v.set("filter_operator", List.of(3081L));
        v.set("filter_exceptions", 3101L);
        v.search();
        // The operator and exception filters together leave only one row.
        assertEquals(List.of("3061/10030/3001"), keys());
        v.set("filter_operator", null);
        v.set("filter_exceptions", null);
        v.set("materialstandar", 3041L);
        v.set("materialgroupbegins", List.of(3052L));
        v.search();
        // Group 3052 under standard 3041 keeps only the rows of material 3062.
        assertEquals(List.of("3062/10030/3002", "3062/10040/3001"), keys());
        v.set("materialgroupbegins", List.of(3051L, 3052L));
        v.set("materialbegins", List.of(3061L));
        v.search();
        // With both the groups and the material 3061 set, only the rows of 3061 remain, so the two
        // filters narrow together.
        assertEquals(List.of("3061/10030/3001", "3061/10030/3002", "3061/10040/3002"), keys());
    }
}
