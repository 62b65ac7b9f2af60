// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.dataentity.utils;

/** String tests; isBlank takes any object and reads its text. */
public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWith(String value, String prefix) {
        return value != null && prefix != null && value.startsWith(prefix);
    }
}
