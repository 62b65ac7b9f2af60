// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The throwable's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
