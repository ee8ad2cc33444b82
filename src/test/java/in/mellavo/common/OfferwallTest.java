/*
 * Starts the game with GameServerStandIn and calls the ads bridge through the JavaScript bridge's
 * runLine. It then reads back the JavaScript the native side evaluated, checking that the
 * offerwall is offered before and after it is shown and that closing it reports a balance of 0 to
 * the game.
 */
package in.mellavo.common;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;

import in.mellavo.GameServerStandIn;
import in.mellavo.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    private GameServerStandIn server;

    @Before
    public void start() throws Exception {
        // A new server for each test, closed in stop, so no test shares one with another.
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
        Util.setInitJSComplete();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Tapjoy connects at start, its offerwall shows, and on closing the currency balance reaches the game. */
    @Test
    public void offerwallShowsAndReportsCurrency() throws Exception {
        assertEquals(true, runLine("in/mellavo/common/Ads.hasTapjoyOfferWall()"));
        runLine("in/mellavo/common/Ads.showTapjoyOfferWall()");
        // evaluated filters the recorded JS lines by prefix; the first match carries the balance
        // as a quoted string.
        assertEquals("adsObj.updateTapjoyCash(\"0\");", evaluated("adsObj.updateTapjoyCash(").get(0));
        // The offerwall is still offered after it has been shown and closed.
        assertEquals(true, runLine("in/mellavo/common/Ads.hasTapjoyOfferWall()"));
    }
}
