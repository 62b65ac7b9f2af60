/*
 * Drives the summary list form through its field checks, lookups, linked begin and end fields,
 * cell links and Excel export. Each test reloads summarylist.json and opens a fresh form in open,
 * closing any forms first and again afterwards. The export test reads its result back through two
 * caches keyed by the download URL: the sessionless "filepermission" cache holds a JSON entry
 * naming the entity, and the temp-file cache holds the workbook bytes, which POI parses. The link
 * tests inspect the FormShowParameter objects that the view records in getShownForms, in the order
 * they were shown.
 */
package kd.mmc.mps.report.plananalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.MemoryStore;

/** The summary list's form: checks, lookups, editing, links and export (data: summarylist.json). */
class MpsSummaryListRptPluginTest {
    /**
     * The tip given when the key columns leave out material, org or material attribute; in the
     * dimension test it is expected three times: on search, on clearing the field and on a
     * rejected value.
     */
    private static final String DIMS_TIP = "请至少选择物料、业务组织、物料属性三个汇总维度。";
    private FormView v;

    @BeforeEach
    void open() {
        FormView.closeAll();
        MemoryStore.load(Path.of("src/test/resources/summarylist.json"));
        // Opened after the store has loaded, so that defaults such as the run log come from this
        // file's data.
        v = FormView.open("mps_summarylist_rpt");
    }

    @AfterEach
    void close() {
        FormView.closeAll();
    }

    @Test
    void exportWithTotalsDownloadsTheGridAsWorkbook() throws Exception {
        // The two material attributes that the search needs; the query test shows that rows of
        // other attributes stay out.
        v.set("attrs", "10030,10040");
        v.set("calshowtotal", true);
        v.search();
        // With totals shown, op is expected to return false and to record one download URL; with
        // totals off at the end, op is expected to return true and nothing new is downloaded.
        assertFalse(v.op("exportexcel"));
        String url = v.getDownloads().get(0);
        assertEquals("mps_summarylist_rpt", JSON.parseObject(CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("filepermission").get(url)).getString("entityName"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            Row groups = sheet.getRow(0);
            Row captions = sheet.getRow(1);
            // Looks for the "supply" group in the first header row; the caption scan below starts
            // from this index.
            int supply = -1;
            for (int i = 0; i < groups.getLastCellNum(); i++) {
                if (groups.getCell(i) != null && "supply".equals(groups.getCell(i).getStringCellValue())) {
                    supply = i;
                }
            }
            assertEquals("material", groups.getCell(0).getStringCellValue());
            // getLastRowNum is zero-based, so 8 means nine rows: two header rows, six data rows
            // and the totals row.
            assertEquals(8, sheet.getLastRowNum()); // two header rows, six rows, totals
            assertEquals("M-001", sheet.getRow(2).getCell(0).getStringCellValue()); // material by number
            // Walks right along the caption row from the supply group's first column to its first
            // "合计" caption, which is the supply total column.
            int total = supply;
            while (!"合计".equals(captions.getCell(total).getStringCellValue())) {
                total++;
            }
            Row totals = sheet.getRow(8);
            assertEquals("合计", totals.getCell(0).getStringCellValue());
            assertEquals(110, totals.getCell(total).getNumericCellValue()); // 30 + 25 + 50 + 5
            // Column 5 is useqty, the sixth key in the column order checked by the query test; the
            // sum is 13.
            assertEquals(20 - 12 + 25 - 25 + 10 - 5, totals.getCell(5).getNumericCellValue()); // useqty
        }
        v.set("calshowtotal", false);
        // Only the true result and the unchanged download count are checked here, since no second
        // URL is expected.
        assertTrue(v.op("exportexcel"));
        assertEquals(1, v.getDownloads().size());
    }

    @Test
    void cellLinksOpenTheDetailReportsWithTheRowsKeys() {
        v.set("attrs", "10030,10040");
        // Both exception filters are expected to pass unchanged into the detail report's
        // parameters.
        v.set("filter_exceptions", 3101L);
        v.set("filter_exceptions_light", "red");
        v.search();
        // Row index 1 is zero-based; the detail report gets that row's material and attribute, the
        // run log 3021 and the two exception filters.
        v.link("material", 1);
        FormShowParameter detail = v.getShownForms().get(0);
        assertEquals("mps_detailedlist_rpt", detail.getFormId());
        assertEquals(ShowType.MainNewTabPage, detail.getOpenStyle().getShowType());
        // planorg is expected as 0L, not as the row's org id.
        assertEquals(Map.of("planorg", 0L, "calclogno", 3021L, "materialnumber", 3061L, "materialattr", "10030",
            "filter_exceptions", 3101L, "filter_exceptions_light", "red"), detail.getCustomParams());
        // A light cell opens the exception details as a modal; its field key "redlight" is passed
        // as "light" and the row's exception row ids as "exrowids".
        v.link("redlight", 2);
        FormShowParameter exceptions = v.getShownForms().get(1);
        assertEquals("mps_exceptiondetails_rpt", exceptions.getFormId());
        assertEquals(ShowType.Modal, exceptions.getOpenStyle().getShowType());
        assertEquals(Map.of("calclogno", 3021L, "materialnumber", 3062L, "materialattr", "10030",
            "light", "redlight", "exrowids", "3206"), exceptions.getCustomParams());
    }

    @Test
    void searchNeedsTheThreeDimensionsThenLogAndAttributes() {
        v.set("calclogno", null);
        // The value set between beginInit and endInit is not expected to give a tip or to be
        // reverted the way the later sets are, so search meets the two-dimension value.
        v.getModel().beginInit();
        v.set("showkeycols", "material,org");
        v.getModel().endInit();
        v.search();
        assertEquals(List.of(DIMS_TIP), v.getTips());
        // Clearing the field is expected to restore the three required dimensions in this order.
        v.set("showkeycols", null); // cleared: reset to the three with the tip
        assertEquals("material,materialattr,org", v.getModel().getValue("showkeycols"));
        v.set("showkeycols", "material,materialattr"); // invalid: tip, old value back
        assertEquals("material,materialattr,org", v.getModel().getValue("showkeycols"));
        // Order is free, and extra dimensions such as bomversion are kept, as long as all three
        // required ones are present.
        v.set("showkeycols", "org,material,materialattr,bomversion");
        assertEquals("org,material,materialattr,bomversion", v.getModel().getValue("showkeycols"));
        // Three tips so far: from the search, from the clear and from the rejected value.
        assertEquals(3, v.getTips().size());
        v.search();
        // Index 3 is the fourth tip: with valid dimensions the search still needs the run log
        // cleared at the start and the attributes that this test never set.
        assertEquals("请填写以下过滤条件：“计划运算号”、“物料属性”。", v.getTips().get(3));
        assertTrue(v.getReportList().getColumns().isEmpty());
    }

    @Test
    void lookupsAreNarrowed() {
        // Without a classification standard, the group lookup gives null and only a tip.
        assertNull(v.f7("materialgroupbegins"));
        assertEquals("请先选择物料分类标准。", v.getTips().get(0));
        v.set("materialstandar", 3042L);
        ListShowParameter p = v.f7("materialgroupend");
        // The chosen standard travels as the groupStandard parameter, and the lookup keeps only
        // the group 3053 under it.
        assertEquals(3042L, p.getCustomParams().get("groupStandard"));
        assertEquals(List.of(3053L), FormView.lookup(p));
        assertEquals(List.of(3021L), FormView.lookup(v.f7("calclogno")));
        assertEquals(List.of(3001L, 3002L), FormView.lookup(v.f7("filter_org")));
        assertEquals(List.of(3081L, 3082L), FormView.lookup(v.f7("filter_operator")));
        p = v.f7("filter_exceptions");
        assertEquals("bos_listf7", p.getFormId());
        assertEquals(List.of(3101L, 3102L, 3103L), FormView.lookup(p));
        // Clearing the run log widens the exception lookup to 3104 as well, so the log narrows the
        // exceptions offered.
        v.set("calclogno", null);
        assertEquals(List.of(3101L, 3102L, 3103L, 3104L), FormView.lookup(v.f7("filter_exceptions")));
    }

    @Test
    void endFieldsFollowTheirBeginFields() {
        v.set("materialstandar", 3041L);
        // One chosen begin group is copied into the end field.
        v.set("materialgroupbegins", List.of(3051L));
        assertEquals(3051L, ((DynamicObject) v.getModel().getValue("materialgroupend")).getPkValue());
        // With two begin materials the end field is cleared and disabled; clearing the begin field
        // enables it again.
        v.set("materialbegins", List.of(3061L, 3062L));
        assertNull(v.getModel().getValue("materialend"));
        assertFalse(v.isEnabled("materialend"));
        v.set("materialbegins", null);
        assertTrue(v.isEnabled("materialend"));
        // Changing the standard empties both group fields, since the old groups belong to the
        // previous standard.
        v.set("materialstandar", 3042L);
        assertTrue(((DynamicObjectCollection) v.getModel().getValue("materialgroupbegins")).isEmpty());
        assertNull(v.getModel().getValue("materialgroupend"));
        // Values loaded from a filter scheme are expected to follow the same enable rules as
        // values typed in: two groups disable the group end field, while one material leaves the
        // material end field enabled.
        v.applyScheme(Map.of("materialgroupbegins", List.of(3051L, 3052L), "materialbegins", List.of(3061L)));
        assertFalse(v.isEnabled("materialgroupend"));
        assertTrue(v.isEnabled("materialend"));
    }
}
