// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.proxy.ReportListProxy;

/** The grid of a report form: columns and rows of the last query; rows are 1-based. */
public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private List<Map<String, Object>> rows = new ArrayList<>();
    private List<CellStyleRule> cellStyleRules = new ArrayList<>();
    private int[] selectedRows = new int[0];

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows.clone());
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    public ReportListProxy getReportListProxy() {
        return new ReportListProxy(this);
    }

    /** Host side: the result of a query; clears the selection. */
    public void setData(List<AbstractReportColumn> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        this.rows = rows;
        this.selectedRows = new int[0];
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public List<CellStyleRule> getCellStyleRules() {
        return cellStyleRules;
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        this.cellStyleRules = cellStyleRules;
    }

    /** Host side: the rows the user selected, 1-based. */
    public void setSelectedRows(int... selectedRows) {
        for (int r : selectedRows) {
            if (r < 1 || r > rows.size()) {
                throw new IllegalArgumentException("no row " + r + " in " + getKey());
            }
        }
        this.selectedRows = selectedRows.clone();
    }

    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    public class ReportModel {
        public int getRowCount() {
            return rows.size();
        }

        /** Row index is 1-based. */
        public Object getValue(int row, String key) {
            return rows.get(row - 1).get(key);
        }
    }
}
