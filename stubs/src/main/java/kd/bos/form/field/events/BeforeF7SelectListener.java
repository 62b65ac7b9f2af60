// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
