/*
 * Hosts a WebView that loads a bundled player page and hands it the ad request through a fresh
 * ScScriptInjector on every setAdURL call. The page reports back through the JavaScript proxy.
 * Those callbacks update the shared adAvailable, adPaused and adEnded flags, switch the layout
 * height between 1 pixel and WRAP_CONTENT, and are then relayed to listeners on the UI thread.
 * pause() and play() run JavaScript in the page. Windows the page opens are caught so that
 * click-through URLs go to listeners or to a browser. An optional swipe gesture drags the view
 * sideways and animates it out, ending in destroyAd().
 */
package de.zenvotor.android.scmobilesdk;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The class to be used in your layout XML. You can control the ad via the implemented interface {@link IScAdView}
 * <p>
 * You can use this view in your layout to display ads.
 *
 */
public class ScAdView extends RelativeLayout implements IScAdView, ScJavaScriptProxyListener {

    private static final String TAG = ScAdView.class.getSimpleName();

    /**
     * In case you want to get log outputs from the SDK you can set this flag to true.
     */
    public static boolean DEBUG = false;

    /**
     * Each redraw tells the intersection observer whether playback is currently paused. The
     * package-private constructor replaces this instance, but only after this initializer has
     * already created it.
     */
    private WebView webView = new WebView(getContext()) {
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            intersectionObserver.observe(isAdPaused());
        }
    };

    /**
     * Built around the web view from the field initializer. The package-private constructor
     * rebuilds it for the injected web view before init() runs.
     */
    private ScIntersectionObserver intersectionObserver = new ScIntersectionObserver(getContext(),
            webView, Executors.newSingleThreadScheduledExecutor());

    /**
     * Receives the page's callbacks. init() registers it under the JavaScript name
     * androidAppProxy, with this view as its listener.
     */
    private final ScJavaScriptProxy jsProxy = new ScJavaScriptProxy(getContext());
    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add or remove listeners
     * during a callback without breaking the loop.
     */
    private final CopyOnWriteArrayList<ScListener> listeners = new CopyOnWriteArrayList<>();


    /**
     * onStartCallback sets this true, and onEndCallback sets it back to false. While it is false,
     * onAttachedToWindow keeps the view 1 pixel high.
     */
    private boolean adAvailable = false;
    /**
     * Starts true and turns false only through play() or onStartCallback.
     */
    private boolean adPaused = true;
    /**
     * setAdURL clears this flag. onEndCallback and the posted part of destroyAd set it.
     */
    private boolean adEnded = false;

    /**
     * Static, so the XML attribute of any one view, or disablePlayerScriptUpdate, changes it for
     * every later setAdURL on every instance.
     */
    private static boolean disallowScriptUpdate = false;

    @NonNull
    private String adHeaderText = "Advertisement";
    /**
     * Passed unchanged to the script injector. It stays -1 unless it is set in code or by the
     * skipOffset attribute.
     */
    private int adSkipOffset = -1;

    /**
     * Creates the view around the given web view.
     *
     * @param context the context
     * @param webView the web view to use
     */
    ScAdView(final Context context, final WebView webView) {
        super(context);
        // Field initializers have already run by this point. Both fields are replaced here, before
        // init(), so that init() configures and adds the injected web view.
        this.webView = webView;
        this.intersectionObserver = new ScIntersectionObserver(context, webView,
                Executors.newSingleThreadScheduledExecutor());
        init();
    }

    @SuppressWarnings("unused")
    public ScAdView(final Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unused")
    public ScAdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
        // init() runs first so the web view is set up and added before any attribute can schedule
        // setAdURL.
        readXmlAttributes(context, attrs);
    }

    @SuppressWarnings("unused")
    public ScAdView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readXmlAttributes(context, attrs);
    }

    @SuppressWarnings("unused")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScAdView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        readXmlAttributes(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Until the page reports a start, the view keeps 1 pixel of height. onStartCallback
        // restores WRAP_CONTENT, and onEndCallback sets 1 pixel again.
        if (!adAvailable) {
            //keep a minimal height of 1 pixel
            //until an onStartCallback occurs.
            this.getLayoutParams().height = 1;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {

        // Routes the proxy's events into the on...Callback methods of this class.
        jsProxy.addListener(this);

        webView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Multiple windows, together with script-opened windows, make click-throughs arrive in
        // SCWebChromeClient.onCreateWindow instead of replacing the player page.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Every load bypasses the cache, so each request reaches the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        // Allows the ad to start without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Appends an SDK marker to the platform's default user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " SCMobileSDK/");
        // Remote debugging of web contents is turned on only for debuggable app builds on API 19
        // or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The page calls back through the global object with this name.
        webView.addJavascriptInterface(jsProxy, "androidAppProxy");
        webView.setWebChromeClient(new SCWebChromeClient());

        addView(webView);

        if (DEBUG) {
            Log.d(TAG, "view initialized webView#=" + webView.hashCode());
        }
    }

    private void readXmlAttributes(final Context context, final AttributeSet attrs) {
        // The typed array is recycled in the finally block, even if reading an attribute throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScAdView, 0, 0);
        try {
            // The current static value serves as the default, so a layout without this attribute
            // leaves the shared setting unchanged.
            disallowScriptUpdate = a.getBoolean(R.styleable.ScAdView_disallowScriptUpdate, disallowScriptUpdate);

            final String headerText = a.getString(R.styleable.ScAdView_headerText);
            if (headerText != null) {
                setAdHeaderText(headerText);
            }
            // A missing skipOffset attribute resets the offset to -1.
            setAdSkipOffset(a.getInteger(R.styleable.ScAdView_skipOffset, -1));
            final String adUrl = a.getString(R.styleable.ScAdView_adUrl);
            final String openerUrl = a.getString(R.styleable.ScAdView_openerUrl);
            final String closerUrl = a.getString(R.styleable.ScAdView_closerUrl);
            final String bumperUrl = a.getString(R.styleable.ScAdView_bumperUrl);
            if (adUrl != null) {
                // Loading is posted to the view's queue, so it runs after construction has
                // finished.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // With only adUrl set, a plain URL is loaded. If any variant attribute is
                        // present, a blob is loaded instead, and createRequestForUrl skips the
                        // null variants.
                        if ((openerUrl == null) && (closerUrl == null) && (bumperUrl == null)) {
                            setAdURL(adUrl);
                        } else {
                            setAdURL(new ScAdVariants(openerUrl, closerUrl, bumperUrl).createRequestForUrl(adUrl));
                        }
                    }
                });
            }
            if (DEBUG) {
                Log.d(TAG, "xml attributes read. adUrl=" + adUrl
                        + ", openerUrl=" + openerUrl
                        + ", closerUrl=" + closerUrl
                        + ", bumperUrl=" + bumperUrl
                        + ", disallowScriptUpdate=" + disallowScriptUpdate
                        + ", headerText=" + headerText
                        + ", skipOffset=" + adSkipOffset
                        + ", webView#=" + webView.hashCode());
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Prevents the player from updating itself with a remote JavaScript.
     *
     * @param disableScriptUpdate true to disable remote javascript updates, false to enable auto updating
     */
    public static void disablePlayerScriptUpdate(final boolean disableScriptUpdate){
        // This takes effect at the next setAdURL call of any instance, because each call passes
        // the current value to a new injector.
        disallowScriptUpdate = disableScriptUpdate;
    }

    @Override
    public void setAdHeaderText(@NonNull final String headerText) {
        this.adHeaderText = headerText;
    }

    @Override
    public void setAdSkipOffset(final int skipOffset) {
        this.adSkipOffset = skipOffset;
    }

    @Override
    public void setAdURL(@NonNull String adUrl) {
        // A plain URL gets a fresh rnd parameter here. A blob starting with "{" is passed as is.
        if (!adUrl.startsWith("{")) { //JSON requests (opener, closer, bumper) already carry the random parameter in their tag
            adUrl = appendRandomParameterToUrl(adUrl);
        }

        if (DEBUG) {
            Log.d(TAG, "new adUrl = " + adUrl + ", disallowScriptUpdate=" + disallowScriptUpdate + " webView#=" + webView.hashCode());
        }
        // A new injector is created for every load and captures the current header text and skip
        // offset. setAdHeaderText and setAdSkipOffset therefore only affect ads loaded after they
        // are called.
        webView.setWebViewClient(new ScScriptInjector(getContext(), adUrl, disallowScriptUpdate, adHeaderText, adSkipOffset));
        // The bundled page is loaded, and the injector set above supplies the ad request to it.
        webView.loadUrl("file:///android_asset/smartplay/index.html");
        // adAvailable is left as it is here. It changes only when the page reports start or end.
        adEnded = false;
    }

    @Override
    public void setVariants(@NonNull final String adUrl, @NonNull final ScAdVariants variants) {
        setAdURL(variants.createRequestForUrl(adUrl));
    }

    static String appendRandomParameterToUrl(@NonNull final String adUrl) {
        final String urlWithoutRnd = adUrl.replaceAll("&rnd=[^&]*", "");
        return Uri.parse(urlWithoutRnd).buildUpon().appendQueryParameter("rnd", "" + Math.abs(new Random(new Date().getTime()).nextInt())).build().toString();
    }

    @Override
    public void pause() {
        // The flag and the observer change at once on the caller's thread, while the JavaScript
        // call waits in the web view's queue. A caller can therefore see isAdPaused() as true
        // before the page has stopped.
        adPaused = true;
        intersectionObserver.observe(true);
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Pausing uses the page's stop call. play() later resumes with the play call.
                webView.loadUrl("javascript:SmartPlay(0).stop();");
                if (DEBUG) {
                    Log.d(TAG, "ad playback paused webView#=" + webView.hashCode());
                }
            }
        });
    }

    @Override
    public void play() {
        // This mirrors pause(): the state changes immediately, and the page call is deferred.
        adPaused = false;
        intersectionObserver.observe(false);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).play();");
                if (DEBUG) {
                    Log.d(TAG, "ad playback resumed webView#=" + webView.hashCode());
                }
            }
        });
    }

    @Override
    public boolean isAdAvailable() {
        return adAvailable;
    }

    @Override
    public boolean isAdPaused() {
        return adPaused;
    }

    @Override
    public boolean hasAdEnded() {
        return adEnded;
    }

    @Override
    public void destroyAd() {
        // All steps are posted, including setting adEnded. hasAdEnded() can still return false
        // right after destroyAd() returns.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
                webView.setVisibility(GONE);
                adEnded = true;
                if (DEBUG) {
                    Log.d(TAG, "destroyed webView#=" + webView.hashCode());
                }
            }
        });
    }

    /**
     * Asks the page to enlarge its player container. onStartCallback calls it after restoring the
     * view height.
     */
    private void expandContainer() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:SmartPlay(0).controller.sizeManager.expandContainer();");
            }
        });
    }

    @Override
    public void onPrefetchCompleteCallback() {
        if (DEBUG) {
            Log.d(TAG, "onPrefetchComplete webView#=" + webView.hashCode());
        }
        // Proxy callbacks arrive from the JavaScript bridge, so listener notification is posted to
        // this view's UI queue.
        post(new Runnable() {
            @Override
            public void run() {
                for (final ScListener listener : listeners) {
                    listener.onPrefetchComplete(ScAdView.this);
                }
            }
        });
    }

    @Override
    public void onStartCallback() {
        if (DEBUG) {
            Log.d(TAG, "onStartCallback webView#=" + webView.hashCode());
        }
        // The 1-pixel placeholder height is lifted so the ad becomes visible, and then the page's
        // container is expanded to match.
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        expandContainer();
        adAvailable = true;
        adPaused = false;
        post(new Runnable() {
            @Override
            public void run() {
                for (final ScListener listener : listeners) {
                    listener.onStartCallback(ScAdView.this);
                }
            }
        });
    }

    @Override
    public void onEndCallback() {
        if (DEBUG) {
            Log.d(TAG, "onEndCallback webView#=" + webView.hashCode());
        }
        // The view collapses back to 1 pixel, and the observer pauses, until the next start.
        getLayoutParams().height = 1;
        intersectionObserver.pause();
        adAvailable = false;
        adPaused = true;
        adEnded = true;
        post(new Runnable() {
            @Override
            public void run() {
                for (final ScListener listener : listeners) {
                    listener.onEndCallback(ScAdView.this);
                }
            }
        });
    }

    @Override
    public void onCappedCallback() {
        if (DEBUG) {
            Log.d(TAG, "onCappedCallback webView#=" + webView.hashCode());
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (final ScListener listener : listeners) {
                    listener.onCappedCallback(ScAdView.this);
                }
            }
        });
    }

    @Override
    public void addListener(@NonNull final ScListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull final ScListener listener) {
        listeners.remove(listener);
    }

    private class SCWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, Message resultMsg) {
            // The new WebView is handed back through the transport. It never shows content,
            // because its client intercepts every navigation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(new WebView(getContext()));
            transport.getWebView().setWebViewClient(new WebViewClient() {
                @Override
                @Deprecated
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    handleUrl(url);
                    // Returning true stops the pop-up web view from loading the URL itself.
                    return true;
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                    handleUrl(request.getUrl().toString());
                    return true;
                }

                private void handleUrl(@NonNull final String url) {
                    // Every listener is called. If any one returns true, the browser is not
                    // opened.
                    boolean openUrl = true;
                    for (final ScListener listener : listeners) {
                        if (listener.onClickThru(ScAdView.this, url)) {
                            openUrl = false;
                        }
                    }
                    if (DEBUG) {
                        Log.d(TAG, "url=" + url + ", openUrl=" + openUrl + " webView#=" + webView.hashCode());
                    }
                    if (openUrl) {
                        // The browsable category limits the intent to activities that can open
                        // links.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        try {
                            // If no app can handle the URL, the exception is swallowed and the
                            // click does nothing.
                            ContextCompat.startActivity(getContext(), browserIntent, null);
                        } catch (ActivityNotFoundException e) {
                            //no installed app opens this url
                        }
                    }
                }
            });
            // Sending the message completes window creation with the web view set above.
            resultMsg.sendToTarget();
            return true;
        }
    }

    @Override
    public void setHorizontalSwipeOutEnabled(boolean enabled) {
        // A divisor of 3 sets the swipe threshold to one third of the view's width.
        setHorizontalSwipeOutEnabled(enabled, 3);
    }

    @Override
    public void setHorizontalSwipeOutEnabled(boolean enabled, final int widthDivisor) {
        if (enabled) {
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // This is read before this move's offset is applied, so the threshold check
                    // uses the position from the previous event.
                    float xAbs = Math.abs(ScAdView.this.getX());
                    // A move needs at least one historical sample, because the drag distance is
                    // measured against it.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
                        // Stops a scrolling parent from taking over the gesture during a
                        // horizontal drag.
                        ScAdView.this.getParent().requestDisallowInterceptTouchEvent(true);

                        // The delta runs from the oldest sample in this batch to the current
                        // pointer position.
                        final float xDiff = event.getX() - event.getHistoricalX(0);

                        ScAdView.this.setX(ScAdView.this.getX() + xDiff);
                        // Example: width 900 and divisor 3 give a threshold of 300. Once the
                        // absolute x passes 300, the listener is removed and the ad leaves toward
                        // the side its x sign points to.
                        if (xAbs > (float) ScAdView.this.getWidth() / widthDivisor) {
                            setHorizontalSwipeOutEnabled(false);
                            animateAdOut(ScAdView.this.getX() < 0);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing within the threshold snaps the view back to x = 0. Beyond the
                        // threshold, nothing happens on release.
                        if (xAbs <= (float) ScAdView.this.getWidth() / widthDivisor) {
                            ScAdView.this.animate().x(0);
                        }
                    }
                    return false; //returning false lets the web view still handle the touch
                }
            });
        } else {
            webView.setOnTouchListener(null);
        }
    }

    /**
     * Pauses the ad, slides the view a full width left or right, and then scales it vertically to
     * zero. Only after both animations have ended is the web view destroyed and this view hidden.
     */
    private void animateAdOut(final boolean toLeft) {
        if (DEBUG) {
            Log.d(TAG, "ad will be animated out to the " + (toLeft ? "left" : "right") + " webView#=" + webView.hashCode());
        }
        pause();
        // The view is moved one full width so that it ends completely off its original bounds. For
        // example, a width of 900 moving left gives x = -900.
        float newX = getWidth();
        if (toLeft) {
            newX *= -1;
        }
        animate().x(newX).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //no need to handle
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //now shrink to height =0
                animate().scaleY(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        //no need to handle
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //hide and destroy the webview after animation ends
                        destroyAd();
                        // Hides the container as well, so it no longer takes up layout space after
                        // the web view has been destroyed.
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        //no need to handle
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        //no need to handle
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //no need to handle
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //no need to handle
            }
        });
    }
}
