// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }
}
