// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The control of a field that is not basedata. */
public class TextEdit extends Control {
    public TextEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }
}
