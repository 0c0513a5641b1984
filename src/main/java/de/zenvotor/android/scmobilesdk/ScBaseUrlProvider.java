package de.zenvotor.android.scmobilesdk;

import android.support.annotation.NonNull;

/**
 * Provides base urls; setAll redirects
 * all of them to another host.
 *
 */
class ScBaseUrlProvider {
    static String dco = "https://dco.adserver.example/";
    static String cdn = "https://cdn.adserver.example/";
    static String adSxp = "https://ad.sxp.adserver.example/";

    static void setAll(@NonNull final String baseHostname) {
        dco = "http://"+baseHostname+"/";
        cdn = "http://"+baseHostname+"/";
        adSxp = "http://"+baseHostname+"/";
    }
}
