// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
