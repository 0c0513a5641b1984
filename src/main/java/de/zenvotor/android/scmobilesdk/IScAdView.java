package de.zenvotor.android.scmobilesdk;

import android.support.annotation.NonNull;

/**
 * Interface methods for ad initialization and controls.
 */
interface IScAdView {
    /**
     * Set a custom header text message.
     *
     * @param headerText the header message to display for instance "Advertisement"
     */
    void setAdHeaderText(@NonNull final String headerText);

    /**
     * Set a custom skip offset in seconds.
     *
     * @param skipOffset number of seconds to display the skip button
     */
    void setAdSkipOffset(final int skipOffset);

    /**
     * Load new ad to view.
     *
     * @param adUrl the ad tag url
     */
    void setAdURL(@NonNull final String adUrl);

    /**
     * Load new ad to view.
     *
     * @param adUrl    the ad tag url
     * @param variants holding additional url information like opener, closer, ...
     */
    void setVariants(@NonNull final String adUrl, @NonNull final ScAdVariants variants);

    /**
     * Lets the current ad pause. If the ad is already paused nothing happens
     */
    void pause();

    /**
     * Resumes a paused ad. If the ad is already playing nothing happens.
     */
    void play();

    /**
     * States whether a valid ad is currently loaded or not
     *
     * @return true if an ad has been loaded false otherwise
     */
    boolean isAdAvailable();

    /**
     * States whether an ad is currently running or not. If the ad was destroyed it cannot be resumed via
     * play(). You have to setAdUrl() to play another ad.
     *
     * @return true if an ad is paused, false otherwise
     */
    boolean isAdPaused();

    /**
     * Informs if the playback of the current ad has been finished or was stopped.
     *
     * @return true if the ad has ended or was destroyed, false otherwise
     */
    boolean hasAdEnded();

    /**
     * Causes the ad to be destroyed. If the ad was currently running it will be stopped
     */
    void destroyAd();


    /**
     * Add a listener that lets the developer implement custom behaviour on certain events
     *
     * @param listener the listener to add
     */
    void addListener(@NonNull final ScListener listener);

    /**
     * Remove listener. The listener will no longer be called upon events to be fired
     *
     * @param listener the listener to remove
     */
    void removeListener(@NonNull final ScListener listener);

    /**
     * Enable swipe out behaviour for the ad playback. The ad will be animated out to the
     * left or right side in case the user manually dismisses it.
     * The initial threshold for a swipe out gesture is one third of the player width.
     *
     * @param enabled flag telling if horizontal swipe out is enabled or not
     */
    void setHorizontalSwipeOutEnabled(boolean enabled);

    /**
     * Enable swipe out behaviour for the ad playback. The ad will be animated out to the
     * left or right side in case the user manually dismisses it.
     * The threshold for a swipe out gesture is the player width divided by the given value.
     *
     * @param enabled      flag telling if horizontal swipe out is enabled or not
     * @param widthDivisor divisor of the player width giving the gesture threshold
     */
    void setHorizontalSwipeOutEnabled(boolean enabled, int widthDivisor);
}
