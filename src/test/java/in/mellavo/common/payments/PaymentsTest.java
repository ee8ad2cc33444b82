/*
 * Robolectric tests that drive the payments code the way the game's JS does, by running bridge
 * lines through runLine, and then check the JS callbacks the game evaluated by searching them with
 * evaluated(...). Before each test a new GameServerStandIn is created, the game is started and JS
 * is marked ready; after each test the server is closed. The tests cover the store catalogue
 * string, an unpaid purchase's failure callback, a purchase set on BillingClient whose signature
 * does not verify, and Security.verifyPurchase called directly with a freshly generated RSA key.
 */
package in.mellavo.common.payments;

import static in.mellavo.GameServerStandIn.evaluated;
import static org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.runLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import in.mellavo.GameServerStandIn;
import in.mellavo.Util;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private GameServerStandIn server;

    @Before
    public void start() throws Exception {
        server = new GameServerStandIn();
        GameServerStandIn.startGame();
        // JS is marked ready here because, until then, Util.sendJSCallBack holds callbacks back,
        // and the failure and grant callbacks asserted below would never be evaluated.
        Util.setInitJSComplete();
    }

    @After
    public void stop() {
        // Closing the server after each test lets the next test's start create its own server.
        server.close();
    }

    /** The catalogue is listed from the store; a purchase the store answers unpaid fails back to the game. */
    @Test
    public void unpaidPurchaseFails() throws Exception {
        String catalogue = (String) runLine("in/mellavo/common/payments/Payments.getLocaleInfo()");
        // The whole catalogue string is the assertion message, so a failure shows everything that
        // was listed, not just the missing colon-separated, semicolon-ended entry.
        assertTrue(catalogue, catalogue.contains("coin_1:12:1:$ 0.99:0.99:0:0.99;"));

        runLine("in/mellavo/common/payments/Payments.startPurchase(\"in.mellavo.wordtour.coin_1\", \"cash\", \"12\")");
        // Exactly one failure callback with an empty-string argument must be evaluated; a second
        // one would mean the failure was reported twice.
        assertEquals(1, evaluated("paymentsObj.purchaseFailed(\"\")").size());
    }

    /** An owned purchase is not granted while its signature can't be checked with the app's licence key. */
    @Test
    public void ownedPurchaseWithoutVerifiedSignatureFails() throws Exception {
        // The purchase data is JSON with an order id, a product id and a token, paired with a
        // signature string that cannot be checked against the app's licence key.
        BillingClient.setPurchase(new Purchase("{\"orderId\":\"o-1\",\"productId\":\"in.mellavo.wordtour.coin_2\",\"purchaseToken\":\"t-1\"}", "c2ln"));
        runLine("in/mellavo/common/payments/Payments.startPurchase(\"in.mellavo.wordtour.coin_2\", \"cash\", \"12\")");
        // The search ends at the opening parenthesis, so a failure with any argument counts here.
        assertEquals(1, evaluated("paymentsObj.purchaseFailed(").size());
        assertTrue(evaluated("paymentsObj.grantItem(").isEmpty());
    }

    /** Only the key's signature over exactly the purchase data verifies. */
    @Test
    public void signatureMustMatchKeyAndData() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The key is passed to verifyPurchase as the X.509 encoding of the public key,
        // Base64-encoded without line breaks.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"orderId\":\"o-2\",\"productId\":\"in.mellavo.wordtour.coin_5\"}";
        // This signs the UTF-8 bytes of data with SHA1withRSA, and the first assertion expects
        // verifyPurchase to accept exactly that pair.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing only the order id from o-2 to o-3 while keeping the same signature must fail
        // verification.
        assertFalse(Security.verifyPurchase(key, data.replace("o-2", "o-3"), signature));
        // An empty signature must return false rather than throw.
        assertFalse(Security.verifyPurchase(key, data, ""));
    }
}
