package de.zenvotor.android.scmobilesdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Checks how much of the ad's web view is on the screen, which the page inside cannot tell. A playing ad is
 * stopped while less than half of it is visible and played again once it is back.
 */
class ScIntersectionObserver {

    private static final long CHECK_INTERVAL_MILLIS = 500;

    @NonNull private final WebView webView;
    @NonNull private final ScheduledExecutorService executor;
    @NonNull private final Handler handler;
    @Nullable private ScheduledFuture future;
    private volatile boolean adPaused = true;
    private boolean stoppedByObserver = false;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (adPaused) {
                //the app paused the ad, so it is never played from here
                stoppedByObserver = false;
                return;
            }
            final boolean halfVisible = isHalfVisible();
            if (!halfVisible && !stoppedByObserver) {
                stoppedByObserver = true;
                webView.loadUrl("javascript:SmartPlay(0).stop();");
            } else if (halfVisible && stoppedByObserver) {
                stoppedByObserver = false;
                webView.loadUrl("javascript:SmartPlay(0).play();");
            }
        }
    };

    ScIntersectionObserver(@NonNull final Context context, @NonNull final WebView webView,
                           @NonNull final ScheduledExecutorService executor) {
        this.webView = webView;
        this.executor = executor;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Starts the checks unless they are running.
     *
     * @param adPaused true if the app paused the ad, false if it plays
     */
    synchronized void observe(final boolean adPaused) {
        this.adPaused = adPaused;
        if (future == null) {
            future = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(check);
                }
            }, 0, CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Ends the checks.
     */
    synchronized void pause() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        handler.removeCallbacks(check);
        stoppedByObserver = false;
    }

    private boolean isHalfVisible() {
        final Rect visible = new Rect();
        if (!webView.isShown() || !webView.getGlobalVisibleRect(visible)) {
            return false;
        }
        return 2L * visible.width() * visible.height() >= (long) webView.getWidth() * webView.getHeight();
    }
}
