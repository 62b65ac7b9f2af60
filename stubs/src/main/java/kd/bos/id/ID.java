/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    /** Seeded from the clock, then counted up: unique within the process. */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    private ID() {
    }

    public static String genStringId() {
        return Long.toString(NEXT.incrementAndGet());
    }
}
