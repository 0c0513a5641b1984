/*
 * Robolectric tests of the intersection checks that run while an ad plays. setUp starts a 320 ×
 * 180 ad and plays it, and the tests move the view with translationY so that less of it is on
 * screen. afterChecks waits long enough for several checks and reports the player call the web
 * view loaded last.
 */
package de.zenvotor.android.scmobilesdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScIntersectionObserverTest {

    private static final String STOP = "javascript:SmartPlay(0).stop();";
    private static final String PLAY = "javascript:SmartPlay(0).play();";

    private ScAdView view;

    @Before
    public void setUp() {
        view = ScAdViewTest.startedAd(Robolectric.buildActivity(Activity.class).setup().get());
        view.play();
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the observer's checks run for a while and returns what the web view loaded last. */
    private String afterChecks() throws InterruptedException {
        // 12 × 100 ms = 1.2 s spans two 500 ms check intervals; idling the main looper runs each
        // posted check.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        return ScAdViewTest.lastLoadedUrl(view);
    }

    @Test
    public void playingAdIsStoppedOutOfSightAndPlayedWhenBack() throws InterruptedException {
        assertEquals(PLAY, afterChecks());
        // At -80, 100 of the 180 rows stay visible: 2 × 320 × 100 = 64000 ≥ 320 × 180 = 57600, so
        // the ad keeps playing.
        view.setTranslationY(-80);
        assertEquals(PLAY, afterChecks());
        // At -100, only 80 rows stay: 2 × 320 × 80 = 51200 < 57600, so the ad is stopped.
        view.setTranslationY(-100);
        assertEquals(STOP, afterChecks());
        view.setTranslationY(0);
        assertEquals(PLAY, afterChecks());
    }

    @Test
    public void adPausedByTheAppStaysPaused() throws InterruptedException {
        view.pause();
        // The app's pause loads the stop call; the checks then skip the ad and never play it
        // again.
        view.setTranslationY(-1000);
        assertEquals(STOP, afterChecks());
        view.setTranslationY(0);
        assertEquals(STOP, afterChecks());
    }

    @Test
    public void noCheckRunsAfterTheAdsEnd() throws InterruptedException {
        // Once the ad ends no check runs, so moving it out of sight leaves the last call at play.
        ScAdViewTest.androidAppProxy(view).onEnd();
        shadowOf(getMainLooper()).idle();
        view.setTranslationY(-1000);
        assertEquals(PLAY, afterChecks());
    }
}
