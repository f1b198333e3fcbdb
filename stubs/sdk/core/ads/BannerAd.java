// Stand-in for the project's banner wrapper sdk.core.ads.BannerAd: puts an AdView into the given container,
// loads it, and swaps in a fresh AdView when invalidated.
package sdk.core.ads;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAd {
    private final ViewGroup container;
    private AdView adView;

    public BannerAd(ViewGroup container) {
        this.container = container;
        adView = new AdView(container.getContext());
        container.addView(adView);
    }

    public void setAdListener(AdListener listener) {
        adView.setAdListener(listener);
    }

    public void loadAd(AdRequest request) {
        adView.loadAd(request);
    }

    public void destroy() {
        container.removeView(adView);
        adView.destroy();
    }

    /** Drops the current AdView for a new, empty one, ready for a fresh load. */
    public void invalidate() {
        destroy();
        adView = new AdView(container.getContext());
        container.addView(adView);
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }
}
