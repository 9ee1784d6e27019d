/*
 * Lets a local service hand itself to the clients that bind to it, without that reference keeping
 * the service reachable.
 */
package cloud.torviria.elgamiditahfid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it each time.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
