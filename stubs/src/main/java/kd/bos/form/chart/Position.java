// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.chart;

public enum Position {
    left, right, bottom
}
