// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
