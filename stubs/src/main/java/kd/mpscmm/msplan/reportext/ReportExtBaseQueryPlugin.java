/* Stand-in of the sibling module kd.mpscmm, written from what the project calls. */
package kd.mpscmm.msplan.reportext;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/** A report data plug-in whose subclasses write doQuery. */
public abstract class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return doQuery(queryParam, selectedObj);
    }

    public abstract DataSet doQuery(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
