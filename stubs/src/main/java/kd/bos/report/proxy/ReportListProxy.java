// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.report.proxy;

import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.report.ReportList;

/** Access to the whole result of a report list: its columns and every row. */
public class ReportListProxy {
    private final ReportList reportList;

    public ReportListProxy(ReportList reportList) {
        this.reportList = reportList;
    }

    public List<AbstractReportColumn> getColumns() {
        return reportList.getColumns();
    }

    public List<Map<String, Object>> getRows() {
        return reportList.getRows();
    }
}
