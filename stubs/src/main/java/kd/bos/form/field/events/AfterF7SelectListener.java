// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
