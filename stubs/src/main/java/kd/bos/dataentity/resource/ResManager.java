// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.dataentity.resource;

/** Resource texts: this stand-in gives the text it is handed. */
public class ResManager {
    public static String loadKDString(String text, String id, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
