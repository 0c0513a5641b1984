/*
 * Robolectric tests of ScAdView, plus static helpers that other test classes share. The helpers
 * put a view in an activity's layout, reach its web view and its androidAppProxy object, finish
 * loading the player page to read the injected script, and build an ad that has started at 320 ×
 * 180. Robolectric's main looper runs only when a test idles it, so posted work is flushed
 * explicitly after each step. The tests cover layout attributes, player events, pause, play and
 * destroy, click-through routing and horizontal swipe-out.
 */
package de.zenvotor.android.scmobilesdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScAdViewTest {

    /**
     * The asset page the view loads before the player script is injected into it.
     */
    static final String PLAYER_PAGE = "file:///android_asset/smartplay/index.html";

    private Activity activity;
    /**
     * Callbacks recorded by recordingListener as "name event" strings, in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The script update switch is static, so each test resets it to keep another test's
        // setting from reaching it.
        ScAdView.disablePlayerScriptUpdate(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts the view into the activity's layout, as inflating a layout does. */
    static ScAdView inLayout(final Activity activity, final AttributeSet attrs) {
        final ScAdView view = new ScAdView(activity, attrs);
        activity.setContentView(view);
        // Runs the layout and other work posted while the view was attached.
        shadowOf(getMainLooper()).idle();
        return view;
    }

    static WebView webView(final ScAdView view) {
        // The web view is expected as the view's first child.
        return (WebView) view.getChildAt(0);
    }

    static ScJavaScriptProxy androidAppProxy(final ScAdView view) {
        // The object the view registers for the player, so tests can fake player events by calling
        // it directly.
        return (ScJavaScriptProxy) shadowOf(webView(view)).getJavascriptInterface("androidAppProxy");
    }

    /** Finishes loading the player page and returns the script the view runs in it, its slashes unescaped. */
    static String playerScript(final ScAdView view) {
        final WebView webView = webView(view);
        assertEquals(PLAYER_PAGE, shadowOf(webView).getLastLoadedUrl());
        // Faking the finished load makes the injector evaluate its player script, which the shadow
        // then records.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PLAYER_PAGE);
        // The quoting escapes slashes as "\/", so they are turned back to let the patterns match
        // plain urls.
        return shadowOf(webView).getLastEvaluatedJavascript().replace("\\/", "/");
    }

    /**
     * An ad that has started in a web view of 320 x 180 pixels, the size its player content gives it. Robolectric's
     * web view takes no frame from its layout, so the test gives it the one its layout params ask for.
     */
    static ScAdView startedAd(final Activity activity) {
        final ScAdView view = inLayout(activity, null);
        final WebView webView = webView(view);
        webView.getLayoutParams().width = 320;
        webView.getLayoutParams().height = 180;
        view.setAdURL("http://ads.test/tag");
        // The start has to be delivered before layout, because the view's height is 1 until the ad
        // starts and WRAP_CONTENT afterwards.
        androidAppProxy(view).onStart();
        shadowOf(getMainLooper()).idle();
        view.requestLayout();
        shadowOf(getMainLooper()).idle();
        // Sets the 320 × 180 frame by hand, since Robolectric gives the web view none.
        webView.setRight(320);
        webView.setBottom(180);
        return view;
    }

    static String lastLoadedUrl(final ScAdView view) {
        return shadowOf(webView(view)).getLastLoadedUrl();
    }

    @Test
    public void layoutAttributesLoadTheTagOrTheVariantsRequest() {
        // A tag with a query gets its rnd appended with "&"; headerText, skipOffset 5 and
        // disallowScriptUpdate reach the config as headerText, skipOffset:5 and
        // scriptUpdate:false.
        ScAdView view = inLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUrl, "http://ads.test/tag?id=1")
                .addAttribute(R.attr.headerText, "Anzeige")
                .addAttribute(R.attr.skipOffset, "5")
                .addAttribute(R.attr.disallowScriptUpdate, "true")
                .build());
        String script = playerScript(view);
        assertTrue(script, script.matches(".*request:\"http://ads.test/tag\\?id=1&rnd=\\d+\",.*"));
        assertTrue(script, script.contains("headerText:\"Anzeige\",skipOffset:5,scriptUpdate:false"));
        // The player page must not get file access from file urls.
        assertFalse(webView(view).getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView(view).getSettings().getAllowFileAccessFromFileURLs());

        // A bumper url makes the request a JavaScript object holding the bumper and the tag.
        view = inLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUrl, "http://ads.test/tag?id=1")
                .addAttribute(R.attr.bumperUrl, "http://ads.test/bumper")
                .build());
        script = playerScript(view);
        assertTrue(script, script.matches(
                ".*request:\\{bumper: \\{ progressive: 'http://ads.test/bumper' },tag: 'http://ads.test/tag\\?id=1&rnd=\\d+'},.*"));
    }

    @Test
    public void playerEventsReachTheListenersAndSetTheState() {
        final ScAdView view = inLayout(activity, null);
        // The removed listener must receive nothing, so only "app" events may appear.
        final ScListener removed = recordingListener("removed", false);
        view.addListener(recordingListener("app", false));
        view.addListener(removed);
        view.removeListener(removed);
        view.setAdURL("http://ads.test/tag");
        final ScJavaScriptProxy proxy = androidAppProxy(view);
        // Before the ad starts, the view is held at a height of 1.
        assertEquals(1, view.getLayoutParams().height);

        proxy.onPrefetchComplete();
        proxy.onStart();
        shadowOf(getMainLooper()).idle();
        assertTrue(view.isAdAvailable());
        assertFalse(view.isAdPaused());
        assertFalse(view.hasAdEnded());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.getLayoutParams().height);

        // Capped and end flip the state back: the ad is no longer available, it is paused and
        // ended, and the height returns to 1.
        proxy.onCapped();
        proxy.onEnd();
        shadowOf(getMainLooper()).idle();
        assertFalse(view.isAdAvailable());
        assertTrue(view.isAdPaused());
        assertTrue(view.hasAdEnded());
        assertEquals(1, view.getLayoutParams().height);
        // Events keep the proxy's call order because each one is posted to the main looper in
        // turn.
        assertEquals("[app prefetch, app start, app capped, app end]", events.toString());
    }

    @Test
    public void pausePlayAndDestroyControlThePlayer() {
        final ScAdView view = startedAd(activity);
        view.pause();
        shadowOf(getMainLooper()).idle();
        assertTrue(view.isAdPaused());
        // Pausing the ad makes the web view load the player's stop call; playing it loads the play
        // call.
        assertEquals("javascript:SmartPlay(0).stop();", lastLoadedUrl(view));

        view.play();
        shadowOf(getMainLooper()).idle();
        assertFalse(view.isAdPaused());
        assertEquals("javascript:SmartPlay(0).play();", lastLoadedUrl(view));

        // Destroying the ad ends it, destroys the web view and hides it.
        view.destroyAd();
        shadowOf(getMainLooper()).idle();
        assertTrue(view.hasAdEnded());
        assertTrue(shadowOf(webView(view)).wasDestroyCalled());
        assertEquals(View.GONE, webView(view).getVisibility());
    }

    @Test
    public void clickThroughGoesToTheListenersOrElseToTheBrowser() {
        final ScAdView view = inLayout(activity, null);
        view.addListener(recordingListener("app", false));

        // With only a listener that returns false, the url opens in a browsable ACTION_VIEW
        // activity.
        clickThrough(view, "http://click.test/landing");
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://click.test/landing", browser.getDataString());

        view.addListener(recordingListener("handler", true));
        clickThrough(view, "http://click.test/other");
        // Once a listener returns true, no activity starts; the expected events show both
        // listeners got the url, app first.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[app click http://click.test/landing, app click http://click.test/other, "
                + "handler click http://click.test/other]", events.toString());
    }

    @Test
    public void swipeOutPastTheThresholdRemovesTheAdAndAShortOneSpringsBack() {
        final ScAdView view = startedAd(activity);
        view.setHorizontalSwipeOutEnabled(true);

        // A 50 px drag released at x 50 is expected to spring back to x 0 with the ad still
        // playing.
        drag(view, 50);
        webView(view).dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 10, 0));
        // Two seconds of looper time let the spring-back or swipe-out animation finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, view.getX(), 0f);
        assertFalse(view.isAdPaused());

        // Two 150 px drags pass the threshold: the ad is paused and ended, and the view is gone,
        // moved right by its full width.
        drag(view, 150);
        drag(view, 150);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.isAdPaused());
        assertTrue(view.hasAdEnded());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(view.getWidth(), view.getX(), 0f);
    }

    /**
     * Builds one move event whose earlier sample is at x 0 and whose current one is at x distance,
     * both at y 10, so one dispatch carries the whole drag.
     */
    private static void drag(final ScAdView view, final float distance) {
        final MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0);
        move.addBatch(10, distance, 10, 1, 1, 0);
        webView(view).dispatchTouchEvent(move);
    }

    /**
     * Imitates the player opening a new window: the chrome client places a web view into the
     * transport, and a load of the url in that window is then faked through its client.
     */
    private static void clickThrough(final ScAdView view, final String url) {
        final WebView webView = webView(view);
        final WebView.WebViewTransport transport = webView.new WebViewTransport();
        // isDialog is false and isUserGesture is true, as for a tap on the ad.
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(getMainLooper()), 0, transport));
        final WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
    }

    /**
     * handlesClicks is what onClickThru returns, so a test can choose whether the url goes on to
     * the browser.
     */
    private ScListener recordingListener(final String name, final boolean handlesClicks) {
        return new ScListener() {
            @Override
            public void onPrefetchComplete(ScAdView view) {
                events.add(name + " prefetch");
            }

            @Override
            public void onStartCallback(ScAdView view) {
                events.add(name + " start");
            }

            @Override
            public void onEndCallback(ScAdView view) {
                events.add(name + " end");
                view.removeListener(this); //as an app that is done with the ad
            }

            @Override
            public void onCappedCallback(ScAdView view) {
                events.add(name + " capped");
            }

            @Override
            public boolean onClickThru(ScAdView view, String url) {
                events.add(name + " click " + url);
                return handlesClicks;
            }
        };
    }
}
