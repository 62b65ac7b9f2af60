// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.chart;

public class BarSeries extends Series {
    BarSeries(String name) {
        super(name, "bar");
    }
}
