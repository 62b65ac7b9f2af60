// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** The control of a basedata or mulbasedata field. */
public class BasedataEdit extends Control {
    private final String entity;
    private final boolean multi;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, String entity, boolean multi) {
        super(key);
        this.entity = entity;
        this.multi = multi;
    }

    public String getFieldKey() {
        return getKey();
    }

    public String getEntity() {
        return entity;
    }

    public boolean isMulti() {
        return multi;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
