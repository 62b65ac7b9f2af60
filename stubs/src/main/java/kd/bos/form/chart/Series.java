// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final Map<String, Object> props = new LinkedHashMap<>();

    Series(String name, String type) {
        props.put("name", name);
        props.put("type", type);
    }

    public void setData(Number[] data) {
        props.put("data", Arrays.asList(data));
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    /** Marks the value at this key path as a client-side function text; the stand-in runs no client. */
    public void addFuncPath(List<Object> path) {
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
