// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    /** 0: no total; 1: summed in the totals row. */
    private int summary;

    public DecimalReportColumn() {
        setFieldType("decimal");
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
