/*
 * Robolectric tests of ScAdSequencingController built on an ScAdView from the ScAdViewTest
 * helpers. The sequence map gives the tag url for each second of the app's video. One test drives
 * the controller with a position supplier and a variants function, then checks the request in the
 * player script and that polling ends after stop. The other feeds seconds through timeUpdate
 * before and after start and checks which tags load.
 */
package de.zenvotor.android.scmobilesdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScAdSequencingControllerTest {

    private final Map<Long, String> sequence = new HashMap<>();
    private ScAdView view;

    @Before
    public void setUp() {
        view = ScAdViewTest.inLayout(Robolectric.buildActivity(Activity.class).setup().get(), null);
    }

    /**
     * Waits up to 40 × 100 ms = 4 s for the web view to load a url, idling the main looper each
     * round so work posted from the controller's thread runs; it returns as soon as a url is
     * loaded.
     */
    private void waitForPlayerPage() throws InterruptedException {
        for (int i = 0; i < 40 && ScAdViewTest.lastLoadedUrl(view) == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void suppliedPositionLoadsItsTagWithItsVariantsUntilStopped() throws InterruptedException {
        final AtomicLong position = new AtomicLong(7);
        // Records the thread that calls the supplier so the test can check that it has ended after
        // stop.
        final AtomicReference<Thread> scheduler = new AtomicReference<>();
        sequence.put(7L, "http://ads.test/seven");
        sequence.put(8L, "http://ads.test/eight");
        final ScAdSequencingController controller = new ScAdSequencingController(view, sequence,
                second -> second == 7 ? new ScAdVariants("http://ads.test/opener", null, null) : null,
                () -> {
                    scheduler.set(Thread.currentThread());
                    return position.get();
                }).start();
        waitForPlayerPage();
        controller.stop();
        // Keeps the client of the first load; the same client after the wait shows no later ad
        // replaced it.
        final WebViewClient injector = shadowOf(ScAdViewTest.webView(view)).getWebViewClient();
        final String script = ScAdViewTest.playerScript(view);
        // Second 7 gets the opener variants, so the request is a JavaScript object holding the
        // opener and the seven tag with a fresh rnd.
        assertTrue(script, script.matches(".*request:\\{opener: \\{ progressive: 'http://ads.test/opener' },"
                + "tag: 'http://ads.test/seven\\?rnd=\\d+'},.*"));

        // Moves to second 8, which has a tag, to show that a stopped controller no longer reacts.
        position.set(8);
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertSame(injector, shadowOf(ScAdViewTest.webView(view)).getWebViewClient());
        assertFalse(scheduler.get().isAlive());
    }

    /**
     * Second 0 holds an empty tag and second 2 has none, so neither loads anything, and nothing
     * loads before start.
     */
    @Test
    public void countedSecondsLoadOnlyNonEmptyTags() throws InterruptedException {
        sequence.put(0L, "");
        sequence.put(1L, "http://ads.test/first");
        // No variants function and no position supplier, so requests stay plain tag strings.
        final ScAdSequencingController controller = new ScAdSequencingController(view, sequence, null, null);
        controller.timeUpdate(0);
        controller.timeUpdate(2);
        shadowOf(getMainLooper()).idle();
        assertNull(ScAdViewTest.lastLoadedUrl(view));

        // The test expects that after start the controller reaches second 1 itself and loads its
        // tag.
        controller.start();
        waitForPlayerPage();
        controller.stop();
        final String script = ScAdViewTest.playerScript(view);
        assertTrue(script, script.matches(".*request:\"http://ads.test/first\\?rnd=\\d+\",.*"));
    }
}
