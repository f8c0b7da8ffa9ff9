/*
 * Exercises IAPWrapper's purchase flow against a local HttpServer that plays the receipt check
 * servers, calling the purchase-finished listener directly to report store results. init adds
 * servers and items, runs Init and waits for IAPNativeInitCompleted; afterwards a purchase either
 * reaches the native half as an IAPNativeProductPurchased line with its sku and a flag, or ends in
 * a dialog. AppTestCase clears the wrapper's statics before each test, which is why a second init
 * within one test first sets checkServers to null.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseTest extends AppTestCase {

    /** The game's check servers: one that answers no status, one that accepts, one that refuses. */
    private HttpServer checkServers;
    /**
     * Holds the body last received by the accepting server; volatile because the server thread
     * writes it and the test thread reads it.
     */
    private volatile String acceptedReceipt = null;

    @Before
    public void startCheckServers() throws Exception {
        checkServers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each context is named after its answer: /silent replies with no body, /1 with STATUS=1
        // and /0 with STATUS=0; only /1 records what it was sent.
        for (String status : Arrays.asList("silent", "1", "0")) {
            checkServers.createContext("/" + status, exchange -> {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                exchange.getRequestBody().transferTo(received);
                if (status.equals("1")) {
                    acceptedReceipt = received.toString(StandardCharsets.UTF_8);
                }
                byte[] body = (status.equals("silent") ? "" : "STATUS=" + status).getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
                // body of unknown length.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        checkServers.start();
    }

    @After
    public void stopCheckServers() {
        checkServers.stop(0);
    }

    /**
     * Servers are added in the given order, which matters when a silent server comes before an
     * accepting one.
     */
    private void init(String... servers) {
        for (String server : servers) {
            IAPWrapper.AddCheckServer("http://127.0.0.1:" + checkServers.getAddress().getPort() + "/" + server);
        }
        // hints_10 is added twice so the init test can show each product is announced once; the
        // boolean decides whether restore sends it, since only full_version, added with false,
        // comes back from RestorePurchases.
        IAPWrapper.AddIAPItem("hints_10", true);
        IAPWrapper.AddIAPItem("hints_10", true);
        IAPWrapper.AddIAPItem("full_version", false);
        // unsold_pack is registered but must not appear among the IAPNativeProductDownloaded
        // lines.
        IAPWrapper.AddIAPItem("unsold_pack", false);
        IAPWrapper.Init();
        awaitNative("IAPNativeInitCompleted");
    }

    private static Purchase purchase(String sku) throws Exception {
        // A minimal purchase JSON with product and order ids and a fixed signature, which the
        // accepted receipt must carry as signature=sig-1.
        return new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"o-1\"}", "sig-1");
    }

    private static void paid(String sku) throws Exception {
        // Result code 0 with a purchase reports a completed payment for that sku.
        IAPWrapper.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), purchase(sku));
    }

    private static String awaitDialog() {
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    private static List<String> purchased() {
        return nativeLines().stream().filter(l -> l.startsWith("IAPNativeProductPurchased")).toList();
    }

    @Test
    public void initAnnouncesEachSoldProductOnceThenCompletes() {
        init();
        // One line per sold sku in the order first added, with the duplicate and unsold_pack left
        // out.
        assertEquals(Arrays.asList(
                "IAPNativeProductDownloaded hints_10 10 hints Ten hints to place a piece. $0.99 0.99",
                "IAPNativeProductDownloaded full_version Full version Every puzzle pack, no ads. $4.99 4.99"),
                nativeLines().stream().filter(l -> l.startsWith("IAPNativeProductDownloaded")).toList());
    }

    @Test
    public void theStoreAnswersUnpaid() {
        init();
        // The purchase must end in a dialog naming the sku, with no purchased line sent.
        IAPWrapper.PerformPurchase("hints_10");
        assertTrue(awaitDialog().startsWith("No payment was taken for hints_10"));
        assertTrue(purchased().isEmpty());
    }

    @Test
    public void paidConsumableIsCheckedByTheNextServerThenConsumed() throws Exception {
        // The silent server gives no STATUS, so the check moves on to the next server, which
        // accepts; the purchase then arrives with the flag false, while a restore sends true.
        init("silent", "1");
        paid("hints_10");
        awaitNative("IAPNativeProductPurchased hints_10 false");
        assertTrue(acceptedReceipt.contains("signature=sig-1"));
    }

    @Test
    public void refusedOrUncheckedReceiptsShowADialog() throws Exception {
        init("0");
        paid("hints_10");
        // A STATUS=0 answer is shown with the server's own text, while a server with no status
        // gives the generic try-again message.
        assertEquals("Check receipt failed: Error STATUS=0", awaitDialog());

        ShadowAlertDialog.reset();
        // Clearing the list makes the second init use only the silent server instead of adding it
        // after /0.
        IAPWrapper.checkServers = null;
        init("silent");
        paid("hints_10");
        assertEquals("Check receipt failed. Try again later.", awaitDialog());
        assertTrue(purchased().isEmpty());
    }

    @Test
    public void alreadyOwnedItemGoesToTheReceiptCheck() throws Exception {
        init("1");
        IAPWrapper.allInventory.addPurchase(purchase("full_version"));
        IAPWrapper.currentPurchaseSku = "full_version";
        // Code 7 with a null purchase: the sku comes from currentPurchaseSku and the purchase from
        // allInventory, both set above, and it must still pass the check at /1 and reach the
        // native half.
        IAPWrapper.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), null);
        awaitNative("IAPNativeProductPurchased full_version false");
    }

    @Test
    public void amazonConsumesWithoutReceiptCheck() throws Exception {
        // With amazonVersion set and no servers added, a paid consumable still reaches the native
        // half, so no receipt check runs.
        GravityPuzzle.amazonVersion = true;
        init();
        paid("hints_10");
        awaitNative("IAPNativeProductPurchased hints_10 false");
    }

    @Test
    public void restoreSendsOwnedNonConsumablesOnly() throws Exception {
        init();
        IAPWrapper.allInventory.addPurchase(purchase("full_version"));
        IAPWrapper.allInventory.addPurchase(purchase("hints_10"));
        // Both items are owned, but only full_version, added with false, is sent, and with the
        // flag true.
        IAPWrapper.RestorePurchases();
        settleFor(100);
        assertEquals(Arrays.asList("IAPNativeProductPurchased full_version true"), purchased());
    }
}
