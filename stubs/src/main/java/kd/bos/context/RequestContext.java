/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.context;

/**
 * The context of the acting user; the example and tests set the user name.
 */
public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private static volatile String userName = "";

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public static void setUserName(String name) {
        userName = name == null ? "" : name;
    }

    public String getUserName() {
        return userName;
    }
}
