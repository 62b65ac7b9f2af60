// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A chart control; what the plug-in builds is kept here and read through getData(). */
public class Chart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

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
        sub("margin").put(position.name(), value);
    }

    public void addProperty(String key, Object value) {
        props.put(key, value);
    }

    public void setLegendPropValue(String key, Object value) {
        sub("legend").put(key, value);
    }

    public void addTooltip(String key, Object value) {
        sub("tooltip").put(key, value);
    }

    public void setShowTooltip(boolean show) {
        props.put("showTooltip", show);
    }

    /** Drops the axes and series. */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    /** Drops the other chart properties (margins, legend, tooltip, ...). */
    public void clearGraphic() {
        props.clear();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sub(String key) {
        return (Map<String, Object>) props.computeIfAbsent(key, k -> new LinkedHashMap<>());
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

    public Map<String, Object> getProps() {
        return props;
    }
}
