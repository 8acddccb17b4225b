/*
 * Static no-op ad hooks; only showInterstitial acts, running its callback synchronously.
 */
package cloud.torviria.nqbnchdy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: no SDK, no network, no ads. Banners are never loaded and an
 * interstitial is never shown; the action that would follow one runs at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into container; does nothing. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would allow the next interstitial to show; does nothing. */
    public static void resetInterstitial() {
    }

    /** Would release the ads of a stopped activity; does nothing. */
    public static void onActivityStop(Activity activity) {
    }

    /** Runs afterAd at once, as no interstitial is shown. */
    public static void showInterstitial(Activity activity, Runnable afterAd) {
        afterAd.run();
    }
}
