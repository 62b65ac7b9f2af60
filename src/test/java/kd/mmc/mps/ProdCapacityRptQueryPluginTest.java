/*
 * Drives the production capacity report form against the in-memory store. Each test loads the JSON
 * fixture, opens mps_prodcapacity_rpt, sets filter fields, searches, and reads back the grid's
 * columns and rows. search sets fields in key/value order before one search call; dateKeys, rows
 * and row read the result, and assertNum compares decimals by value. Two tests edit a parsed copy
 * of the fixture and reload it with loadJson, which replaces what load put in the store.
 */
package kd.mmc.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

class ProdCapacityRptQueryPluginTest {
    static final Path DATA = Path.of("src/test/resources/capacity.json");

    @BeforeEach
    void load() {
        MemoryStore.load(DATA);
    }

    @AfterEach
    void close() {
        // Closes every opened view so no form state carries into the next test.
        FormView.closeAll();
    }

    /**
     * keyValues alternates field key and value; an odd count reads past the array end and throws.
     */
    static FormView search(Object... keyValues) {
        FormView v = FormView.open("mps_prodcapacity_rpt");
        for (int i = 0; i < keyValues.length; i += 2) {
            v.set((String) keyValues[i], keyValues[i + 1]);
        }
        v.search();
        return v;
    }

    /**
     * Only columns whose key starts with date are period columns, and the key ends in the period
     * start as yyyyMMdd, e.g. date20240301.
     */
    static List<String> dateKeys(FormView v) {
        return v.getReportList().getColumns().stream().map(c -> c.getFieldKey()).filter(k -> k.startsWith("date"))
            .collect(Collectors.toList());
    }

    /** metrictype/workcenter/type of each row, e.g. "1/1201/B". */
    static List<String> rows(FormView v) {
        return v.getReportList().getRows().stream()
            .map(r -> r.get("metrictype") + "/" + r.get("workcenter") + "/" + r.get("type")).collect(Collectors.toList());
    }

    /**
     * indexOf finds the first row with that key, so for a repeated key such as 1/0/D only the
     * first row is reachable; an absent key gives -1 and get throws.
     */
    static Map<String, Object> row(FormView v, String key) {
        return v.getReportList().getRows().get(rows(v).indexOf(key));
    }

    /**
     * compareTo ignores scale, so "50" matches 50.00; a cell that is not a BigDecimal fails the
     * cast.
     */
    static void assertNum(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void monthlyLogShowsEighteenMonthsAndRowsAToE() {
        FormView v = search("f_capasslog", 1301L);
        List<String> keys = dateKeys(v);
        // Log 1301 gives 18 monthly columns, 2024-03 through 2025-08, captioned as yyyy/MM/dd.
        assertEquals(18, keys.size());
        assertEquals("date20240301", keys.get(0));
        assertEquals("date20250801", keys.get(17));
        assertEquals("2024/03/01", v.getReportList().getColumns().stream()
            .filter(c -> c.getFieldKey().equals("date20240301")).findFirst().get().getCaption().toString());
        // Metric type 1 rows come before type 2, D and E rows carry workcenter 0, and type 1 has
        // two D and two E rows.
        assertEquals(List.of("1/1202/A", "1/1202/B", "1/1202/C", "1/1201/A", "1/1201/B", "1/1201/C", "1/0/D", "1/0/D",
            "1/0/E", "1/0/E", "2/1202/A", "2/1202/B", "2/1202/C", "2/1201/A", "2/1201/B", "2/1201/C", "2/0/D", "2/0/E"),
            rows(v));
        Map<String, Object> b = row(v, "1/1201/B");
        assertNum("5", b.get("capbyhour"));
        assertNum("50", b.get("capbyday"));
        assertNum("1250", b.get("capbymonth"));
        assertNum("4500", b.get("maxcapbymonth"));
        assertEquals("F1", b.get("factory"));
        assertEquals(1501L, b.get("prodline"));
        assertNum("80", b.get("date20240301"));
        assertNum("40", row(v, "1/1201/A").get("date20240301"));
        assertNum("60", row(v, "1/1202/B").get("date20240501"));
        Map<String, Object> d = row(v, "2/0/D");
        assertNum("50", d.get("date20240301"));
        assertNum("25", d.get("date20240401"));
        assertNum("4000", d.get("maxcapbymonth"));
        assertEquals("1001", d.get("orgfilterstr"));
        assertEquals(0L, d.get("prodline"));
        assertNum("20", row(v, "2/0/E").get("date20240401"));
    }

    @Test
    void dateColumnsFollowTheLogsPlanDateAndType() {
        // Log 1302 gives 78 weekly columns: from 2024-03-11, with 2024-12-30 as the 43rd and
        // 2025-09-01 as the last, 77 weeks after the first.
        List<String> weeks = dateKeys(search("f_capasslog", 1302L));
        assertEquals(78, weeks.size());
        assertEquals("date20240311", weeks.get(0));
        assertEquals("date20241230", weeks.get(42));
        assertEquals("date20250901", weeks.get(77));
        // Log 1303 has no type set and still gets monthly columns from 2024-03.
        List<String> noType = dateKeys(search("f_capasslog", 1303L));
        assertEquals(18, noType.size());
        assertEquals("date20240301", noType.get(0));
        // With no log, no date columns are built, yet 16 rows still come back.
        FormView noLog = search();
        assertEquals(List.of(), dateKeys(noLog));
        assertEquals(16, noLog.getReportList().getRows().size());
    }

    @Test
    void filtersNarrowTheRows() {
        assertEquals(List.of("2/1202/A", "2/1202/B", "2/1202/C", "2/1201/A", "2/1201/B", "2/1201/C", "2/0/D", "2/0/E"),
            rows(search("f_capasslog", 1301L, "f_metrictype", "2")));
        // Metric define 1101 keeps 10 of the 18 rows.
        assertEquals(10, rows(search("f_capasslog", 1301L, "f_metricdefine", 1101L)).size());
        // Org 1002 keeps only the workcenter 1202 rows and the type 1 D and E rows.
        assertEquals(List.of("1/1202/A", "1/1202/B", "1/1202/C", "1/0/D", "1/0/D", "1/0/E", "1/0/E"),
            rows(search("f_capasslog", 1301L, "f_requireorg", 1002L)));
        // Workcenter 1202 keeps its own rows plus the D and E rows of both metric types, which
        // carry workcenter 0.
        assertEquals(List.of("1/1202/A", "1/1202/B", "1/1202/C", "1/0/D", "1/0/D", "1/0/E", "1/0/E", "2/1202/A",
            "2/1202/B", "2/1202/C", "2/0/D", "2/0/E"), rows(search("f_capasslog", 1301L, "f_workcenter", 1202L)));
    }

    @Test
    void loadRateIsZeroWhereTheOrgsDemandIsAZeroWithScale() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(DATA));
        JSONArray details = data.getJSONObject("mps_capassess_detail").getJSONArray("rows");
        // The first detail's planned quantity becomes 0.00, zero with a scale of 2, and the third
        // detail's order date moves to 2024-03-20.
        details.getJSONObject(0).put("entryentity.planqty", new BigDecimal("0.00"));
        details.getJSONObject(2).put("entryentity.orderdate", "2024-03-20");
        MemoryStore.loadJson(data.toJSONString());
        FormView v = search("f_capasslog", 1301L);
        List<Object> march = v.getReportList().getRows().stream().filter(r -> "D".equals(r.get("type"))
            && "1".equals(r.get("metrictype"))).map(r -> r.get("date20240301")).collect(Collectors.toList());
        // The two type 1 D rows differ in March: the one whose demand is 0.00 shows 0, the other
        // 37.5.
        assertEquals(2, march.size());
        assertNum("0", march.get(0));
        assertNum("37.5", march.get(1));
    }

    @Test
    void prodLineIsEmptyWhenTheHierarchyHasNoProjectField() throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(DATA));
        JSONObject hierarchy = data.getJSONObject("bd_producthierarchy");
        // dji_project is removed from the field list and from every row, so the hierarchy lacks
        // the field entirely.
        hierarchy.getJSONObject("fields").remove("dji_project");
        hierarchy.getJSONArray("rows").forEach(r -> ((JSONObject) r).remove("dji_project"));
        MemoryStore.loadJson(data.toJSONString());
        FormView v = search("f_capasslog", 1301L);
        // Every row then carries prodline 0.
        assertEquals(List.of(0L), v.getReportList().getRows().stream().map(r -> r.get("prodline")).distinct()
            .collect(Collectors.toList()));
    }
}
