// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pkId;
    private String serviceAppId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    /** formId and pkId name the form and its data; every other entry becomes a custom param. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> para) {
        FormShowParameter p = new FormShowParameter();
        para.forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId((String) v);
            } else if ("pkId".equals(k)) {
                p.setPkId(v == null ? null : v.toString());
            } else {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public static class OpenStyle {
        private ShowType showType;

        public ShowType getShowType() {
            return showType;
        }

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }
    }
}
