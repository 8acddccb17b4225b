/*
 * Wraps a service in a Binder for clients in the same process; serviceRef.get() returns the
 * service until it is collected and null afterwards.
 */
package cloud.torviria.nqbnchdy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. It holds its service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class AudioBinder<S> extends Binder {

    final WeakReference<S> serviceRef;

    public AudioBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
