package de.zenvotor.android.scmobilesdk;

/**
 * Receives the player events that reach the {@link ScJavaScriptProxy}.
 */
interface ScJavaScriptProxyListener {
    void onPrefetchCompleteCallback();

    void onStartCallback();

    void onEndCallback();

    void onCappedCallback();
}
