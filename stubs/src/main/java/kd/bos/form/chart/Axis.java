// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        props.put("name", name);
        props.put("type", type.name());
    }

    public void setMax(Number max) {
        props.put("max", max);
    }

    public void setMin(Number min) {
        props.put("min", min);
    }

    public void setInterval(Number interval) {
        props.put("interval", interval);
    }

    public void setCategorys(String[] categorys) {
        props.put("data", Arrays.asList(categorys));
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
