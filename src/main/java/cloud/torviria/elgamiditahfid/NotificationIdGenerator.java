/*
 * Generates process-wide unique ints from one atomic counter, so concurrent callers never get the
 * same value.
 */
package cloud.torviria.elgamiditahfid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, for notifications and PendingIntent request
 * codes.
 */
public final class NotificationIdGenerator {

    /**
     * The counter starts at 1000, so the first id handed out is 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
