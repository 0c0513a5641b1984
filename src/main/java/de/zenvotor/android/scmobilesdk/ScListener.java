package de.zenvotor.android.scmobilesdk;

import android.support.annotation.NonNull;

/**
 * Listener to be added to a {@link ScAdView} to get informed about the events of its ad.
 */
public interface ScListener {
    /**
     * The ad has been prefetched and is ready to start.
     *
     * @param view the view showing the ad
     */
    void onPrefetchComplete(@NonNull ScAdView view);

    /**
     * The ad playback has started.
     *
     * @param view the view showing the ad
     */
    void onStartCallback(@NonNull ScAdView view);

    /**
     * The ad playback has ended.
     *
     * @param view the view showing the ad
     */
    void onEndCallback(@NonNull ScAdView view);

    /**
     * No ad is played since its frequency cap has been reached.
     *
     * @param view the view showing the ad
     */
    void onCappedCallback(@NonNull ScAdView view);

    /**
     * The user clicked the ad, which wants to open the given url.
     *
     * @param view the view showing the ad
     * @param url  the click-through url
     * @return true if the listener handled the url itself, false to let it open in a browser
     */
    boolean onClickThru(@NonNull ScAdView view, @NonNull String url);
}
