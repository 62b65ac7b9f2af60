// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the entity's rows to pick from. */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        return p;
    }
}
