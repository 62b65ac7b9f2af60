// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * A chart control; the axes and series the plug-in builds are kept here and read through the getters.
 * The stand-in draws nothing, so the look (margins, legend, tooltip, other properties) is not kept.
 */
public class Chart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();

    public Chart(String key) {
        super(key);
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public void setMargin(Position position, String value) {
    }

    public void addProperty(String key, Object value) {
    }

    public void setLegendPropValue(String key, Object value) {
    }

    public void addTooltip(String key, Object value) {
    }

    public void setShowTooltip(boolean show) {
    }

    /** Drops the axes and series. */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    /** Drops the other chart properties (margins, legend, tooltip, ...). */
    public void clearGraphic() {
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<Series> getSeries() {
        return series;
    }
}
