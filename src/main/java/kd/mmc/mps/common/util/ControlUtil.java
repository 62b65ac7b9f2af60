/*
 * Puts a field's old value back after a change that is refused: the value is written to the
 * changed entity (or the model) between beginInit and endInit, so no propertyChanged fires, and
 * the control is then refreshed from the model.
 */
package kd.mmc.mps.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class ControlUtil {

    private ControlUtil() {
    }

    /**
     * 恢复原值
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject entity, String key, Object oldValue) {
        model.beginInit();
        if (entity != null) {
            entity.beginInit();
            entity.set(key, oldValue);
            entity.endInit();
        } else {
            model.setValue(key, oldValue);
        }
        model.endInit();
        view.updateView(key);
    }
}
