// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
