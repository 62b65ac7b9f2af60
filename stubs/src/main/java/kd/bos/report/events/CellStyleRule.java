// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.report.events;

public class CellStyleRule {
    private String fieldKey;
    private String foreColor;
    private String condition;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
