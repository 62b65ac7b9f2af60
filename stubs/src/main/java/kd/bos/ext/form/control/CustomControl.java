// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom control: the data last sent to it is kept for reading. */
public class CustomControl extends Control {
    private Object data;

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
