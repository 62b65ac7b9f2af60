/*
 * Writes the grid of the MPS summary list into a streamed workbook: a two-line header with each
 * column group's caption above its columns, every row of the grid, and a totals row that sums the
 * columns marked for summary. A basedata column is written as the number of the object it refers to.
 */
package kd.mmc.mps.report.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.proxy.ReportListProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * MPS汇总清单导出
 */
public class SummaryListExporter {

    /**
     * Writes rows 0 and 1 as headers, the data from row 2 on, and a totals row right after the
     * last data row. Columns and rows are read from reportListProxy.
     */
    public void export(SXSSFWorkbook workbook, SXSSFSheet sheet, ReportList reportList, ReportListProxy reportListProxy,
        IPageCache pageCache) {
        SXSSFRow groupRow = sheet.createRow(0);
        SXSSFRow captionRow = sheet.createRow(1);
        List<AbstractReportColumn> leaves = new ArrayList<>();
        for (AbstractReportColumn column : reportListProxy.getColumns()) {
            // first is the sheet column where this top-level column's leaf columns begin.
            int first = leaves.size();
            if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> children = ((ReportColumnGroup) column).getChildren();
                // A group without children takes no column and no header cell.
                if (children.isEmpty()) {
                    continue;
                }
                groupRow.createCell(first).setCellValue(caption(column));
                // Each child's caption goes in row 1 and each child becomes one leaf column; a
                // child that is itself a group is still a single leaf.
                for (AbstractReportColumn child : children) {
                    captionRow.createCell(leaves.size()).setCellValue(caption(child));
                    leaves.add(child);
                }
                // Merged only when the group has two or more children, since POI refuses a
                // one-cell merged region. Example: a group starting at column 3 with three
                // children merges row 0 across columns 3 to 5.
                if (leaves.size() - 1 > first) {
                    sheet.addMergedRegion(new CellRangeAddress(0, 0, first, leaves.size() - 1));
                }
            } else {
                // 非分组列上下合并
                groupRow.createCell(first).setCellValue(caption(column));
                // A plain column's caption spans both header rows, so row 1 has no cell of its own
                // there.
                sheet.addMergedRegion(new CellRangeAddress(0, 1, first, first));
                leaves.add(column);
            }
        }

        List<Map<String, Object>> rows = reportListProxy.getRows();
        List<Map<Object, DynamicObject>> basedata = new ArrayList<>();
        // basedata is indexed like leaves: a map of loaded objects for a basedata column, null for
        // any other.
        for (AbstractReportColumn leaf : leaves) {
            basedata.add(loadBasedata(leaf, rows));
        }
        // Each total stays null until its column's first number, so a summary column with no
        // numbers gets 0 in the totals row.
        BigDecimal[] totals = new BigDecimal[leaves.size()];
        int rowIndex = 2;
        for (Map<String, Object> data : rows) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            for (int i = 0; i < leaves.size(); i++) {
                Object value = data.get(leaves.get(i).getFieldKey());
                // The cell value is looked up as an id in its column's map. A value not found
                // there falls through and is written as a number or as text.
                DynamicObject object = basedata.get(i) == null ? null : basedata.get(i).get(value);
                if (object != null) {
                    row.createCell(i).setCellValue(object.getString("number"));
                } else if (value instanceof Number) {
                    // The value passes through its text into BigDecimal, so 0.1 and 0.2 add to
                    // exactly 0.3 in the total, though each cell holds a double.
                    BigDecimal number = new BigDecimal(value.toString());
                    row.createCell(i).setCellValue(number.doubleValue());
                    // Only numeric cells of summary columns add to the totals.
                    if (isSummary(leaves.get(i))) {
                        totals[i] = totals[i] == null ? number : totals[i].add(number);
                    }
                } else if (value != null) {
                    row.createCell(i).setCellValue(value.toString());
                }
            }
        }

        SXSSFRow totalRow = sheet.createRow(rowIndex);
        // The caption goes in column 0, and the summary totals follow in their own columns.
        totalRow.createCell(0).setCellValue(ResManager.loadKDString("合计", "SummaryListExporter_0", "mmc-mps-report"));
        for (int i = 0; i < leaves.size(); i++) {
            if (isSummary(leaves.get(i))) {
                totalRow.createCell(i).setCellValue(totals[i] == null ? 0D : totals[i].doubleValue());
            }
        }
    }

    /**
     * 基础资料列引用的对象（按id），非基础资料列为null
     */
    private static Map<Object, DynamicObject> loadBasedata(AbstractReportColumn column, List<Map<String, Object>> rows) {
        // Only a ReportColumn of field type basedata is loaded.
        if (!(column instanceof ReportColumn) || !"basedata".equals(((ReportColumn) column).getFieldType())) {
            return null;
        }
        // Collects the column's distinct non-null ids across all rows, so each object loads once.
        Set<Object> ids = new HashSet<>();
        for (Map<String, Object> data : rows) {
            if (data.get(column.getFieldKey()) != null) {
                ids.add(data.get(column.getFieldKey()));
            }
        }
        // Only the number field is loaded, since that is what the cells show.
        return BusinessDataServiceHelper.loadFromCache(((ReportColumn) column).getEntityId(), "number",
            new QFilter[] {new QFilter("id", "in", ids)});
    }

    private static boolean isSummary(AbstractReportColumn column) {
        // A decimal column counts as a summary column when its summary flag is 1.
        return column instanceof DecimalReportColumn && ((DecimalReportColumn) column).getSummary() == 1;
    }

    private static String caption(AbstractReportColumn column) {
        // A column without a caption is headed by its field key.
        return column.getCaption() == null ? column.getFieldKey() : column.getCaption().toString();
    }
}
