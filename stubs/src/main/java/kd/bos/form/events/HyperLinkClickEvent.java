// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, DynamicObject rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
