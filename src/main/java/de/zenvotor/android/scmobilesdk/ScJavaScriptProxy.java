/*
 * Turns the player's four event calls into listener callbacks on the main thread. Each method
 * marked for JavaScript maps its event to an int code, and dispatch posts a runnable to a handler
 * bound to the context's main looper. That runnable walks the listener list and calls the matching
 * callback on each listener. The list is read when the posted runnable runs, not when the
 * JavaScript call arrives, so callbacks follow the order of posting.
 */
package de.zenvotor.android.scmobilesdk;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

/**
 * The object the player calls as "androidAppProxy" on its events. The calls arrive on a thread of the web view
 * and are handed on to the listeners on the main thread.
 */
class ScJavaScriptProxy {

    /**
     * Event codes passed from the JavaScript methods to dispatch; the switch sends any code other
     * than the first three to onCappedCallback.
     */
    private static final int PREFETCH_COMPLETE = 0;
    private static final int START = 1;
    private static final int END = 2;
    private static final int CAPPED = 3;

    /**
     * Bound to the main looper so listeners run on the main thread even though the player calls in
     * on a web view thread.
     */
    private final Handler handler;
    /**
     * An ArrayList keeps duplicates, so a listener added twice is called twice for each event.
     */
    private final ArrayList<ScJavaScriptProxyListener> listeners = new ArrayList<>();

    ScJavaScriptProxy(@NonNull final Context context) {
        handler = new Handler(context.getMainLooper());
    }

    void addListener(@NonNull final ScJavaScriptProxyListener listener) {
        listeners.add(listener);
    }

    @JavascriptInterface
    public void onPrefetchComplete() {
        dispatch(PREFETCH_COMPLETE);
    }

    @JavascriptInterface
    public void onStart() {
        dispatch(START);
    }

    @JavascriptInterface
    public void onEnd() {
        dispatch(END);
    }

    @JavascriptInterface
    public void onCapped() {
        dispatch(CAPPED);
    }

    /**
     * event is final so the anonymous runnable can capture it and run later on the main thread.
     */
    private void dispatch(final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final ScJavaScriptProxyListener listener : listeners) {
                    switch (event) {
                        case PREFETCH_COMPLETE:
                            listener.onPrefetchCompleteCallback();
                            break;
                        case START:
                            listener.onStartCallback();
                            break;
                        case END:
                            listener.onEndCallback();
                            break;
                        // CAPPED lands here through default, as does any unknown code.
                        default:
                            listener.onCappedCallback();
                    }
                }
            }
        });
    }
}
