package de.zenvotor.android.scmobilesdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Starts the SmartPlay player for one ad once the player page has loaded. The injected script loads the player
 * from {@link ScBaseUrlProvider#cdn} and calls {@code SmartPlay("smartplay", config)} with the ad request, the
 * header text, the skip offset, whether the player may update its script and the ad server's base urls.
 */
class ScScriptInjector extends WebViewClient {

    static final String PLAYER_SCRIPT = "smartplay/smartplay.js";

    @NonNull private final String adUrl;
    private final boolean disallowScriptUpdate;
    @NonNull private final String headerText;
    private final int skipOffset;

    /**
     * @param context              the context of the web view
     * @param adUrl                the ad tag url or a variants request created by {@link ScAdVariants}
     * @param disallowScriptUpdate true to keep the player from updating its script from the ad server
     * @param headerText           the header message of the ad
     * @param skipOffset           seconds until the skip button shows, -1 for the player's own
     */
    ScScriptInjector(@NonNull final Context context, @NonNull final String adUrl, final boolean disallowScriptUpdate,
                     @NonNull final String headerText, final int skipOffset) {
        this.adUrl = adUrl;
        this.disallowScriptUpdate = disallowScriptUpdate;
        this.headerText = headerText;
        this.skipOffset = skipOffset;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(createPlayerScript(), null);
    }

    private String createPlayerScript() {
        //a variants request is already a JavaScript object, a tag url becomes a string
        final String request = adUrl.startsWith("{") ? adUrl : JSONObject.quote(adUrl);
        return "(function(){var s=document.createElement('script');"
                + "s.src=" + JSONObject.quote(ScBaseUrlProvider.cdn + PLAYER_SCRIPT) + ";"
                + "s.onload=function(){SmartPlay('smartplay',{request:" + request
                + ",headerText:" + JSONObject.quote(headerText)
                + (skipOffset >= 0 ? ",skipOffset:" + skipOffset : "")
                + ",scriptUpdate:" + !disallowScriptUpdate
                + ",baseUrls:{dco:" + JSONObject.quote(ScBaseUrlProvider.dco)
                + ",cdn:" + JSONObject.quote(ScBaseUrlProvider.cdn)
                + ",adSxp:" + JSONObject.quote(ScBaseUrlProvider.adSxp) + "}});};"
                + "document.head.appendChild(s);})();";
    }
}
