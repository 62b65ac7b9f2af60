// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** A list (or lookup) of an entity's rows; billFormId names the entity. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean showUsed = true;
    private boolean showApproved = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }
}
