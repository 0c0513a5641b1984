/*
 * Robolectric tests of the player script that ScScriptInjector builds for an ScAdView. They check
 * that the header text stays one quoted string, that the request gets a fresh rnd and that the
 * player loads over https by default. They also check that the base urls and the script update
 * switch are read when the ad loads. Both of those live in static state, so the base urls are
 * saved beforehand and restored after each test.
 */
package de.zenvotor.android.scmobilesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScScriptInjectorTest {

    /**
     * The static base urls as they were before the test, put back by restoreBaseUrls.
     */
    private final String[] baseUrls = {ScBaseUrlProvider.dco, ScBaseUrlProvider.cdn, ScBaseUrlProvider.adSxp};
    private ScAdView view;

    @Before
    public void setUp() {
        ScAdView.disablePlayerScriptUpdate(false);
        view = ScAdViewTest.inLayout(Robolectric.buildActivity(Activity.class).setup().get(), null);
    }

    @After
    public void restoreBaseUrls() {
        ScBaseUrlProvider.dco = baseUrls[0];
        ScBaseUrlProvider.cdn = baseUrls[1];
        ScBaseUrlProvider.adSxp = baseUrls[2];
    }

    @Test
    public void headerTextStaysOneStringAndTheRequestGetsANewRnd() {
        // The quote and newline must come out escaped as \" and \n inside the headerText string.
        view.setAdHeaderText("Anzeige \"1\"\n");
        // The existing rnd=5 is expected to be replaced by fresh digits rather than kept.
        view.setAdURL("http://ads.test/tag?id=1&rnd=5");
        final String script = ScAdViewTest.playerScript(view);
        assertTrue(script, script.matches("(?s).*request:\"http://ads.test/tag\\?id=1&rnd=\\d+\","
                + "headerText:\"Anzeige \\\\\"1\\\\\"\\\\n\",scriptUpdate:true,.*"));
        assertFalse(script, script.contains("rnd=5"));
        assertTrue(script, script.contains("s.src=\"https://"));
    }

    @Test
    public void baseUrlsAndScriptUpdateAreReadWhenTheAdLoads() {
        ScBaseUrlProvider.setAll("localhost:8080");
        ScAdView.disablePlayerScriptUpdate(true);
        view.setAdURL("http://ads.test/tag");
        final String script = ScAdViewTest.playerScript(view);
        assertTrue(script, script.contains("s.src=\"http://localhost:8080/smartplay/smartplay.js\""));
        assertTrue(script, script.contains("scriptUpdate:false,baseUrls:{dco:\"http://localhost:8080/\","
                + "cdn:\"http://localhost:8080/\",adSxp:\"http://localhost:8080/\"}"));
    }
}
