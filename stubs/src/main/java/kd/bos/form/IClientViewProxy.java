// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void setClientLocalStorage(String key, String value);
}
