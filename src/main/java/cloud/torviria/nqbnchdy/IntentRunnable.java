/*
 * Wraps a Context and an Intent so that starting an activity can be deferred and passed around as
 * a plain Runnable. The Context is held until run is called.
 */
package cloud.torviria.nqbnchdy;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdLoader.showInterstitial so the next screen opens
 * after the interstitial.
 */
public class IntentRunnable implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
