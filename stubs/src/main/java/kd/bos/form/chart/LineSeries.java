// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.chart;

public class LineSeries extends Series {
    LineSeries(String name) {
        super(name, "line");
    }
}
