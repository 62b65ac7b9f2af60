// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;

/** The filter panel of a report form; search() runs the report cycle of its view. */
public class ReportFilter extends Control {
    public ReportFilter(String key) {
        super(key);
    }

    public void search() {
        ((FormView) getView()).search();
    }
}
