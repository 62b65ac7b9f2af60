/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.context;

/**
 * The context of the acting user: the user running the program.
 */
public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserName() {
        return System.getProperty("user.name", "");
    }
}
