// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** A report's data plug-in: the host sets the query param, calls query, then getColumns. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
