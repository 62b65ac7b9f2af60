// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity.report;

public class ColumnStyle {
    /** The stand-in draws no grid, so the alignment is not kept. */
    public void setTextAlign(String textAlign) {
    }
}
