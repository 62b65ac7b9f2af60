// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.report;

public class ColumnStyle {
    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
