package com.arellomobile.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Purchase;
import com.android.util.SkuDetails;
import com.arellomobile.gameengine.GameTest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends GameTest {
    /** The verification service named by inapp_validation_service; it answers every purchase valid. */
    private static HttpServer server;
    /**
     * Static because the server and its handler outlive a single test; start() clears it so each
     * test counts only its own requests.
     */
    private static final BlockingQueue<String> verifications = new LinkedBlockingQueue<String>();
    private StoreService store;

    @Before
    public void start() throws Exception {
        // The server is built once and reused by later tests; a test that stops it must set the
        // field back to null so the next start() rebuilds it on the same fixed port.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
            server.createContext("/validate", exchange -> {
                // The body is queued before the answer is sent, so a test blocked in take() wakes
                // with the exact JSON the store posted.
                verifications.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The answer is fixed: every request is reported valid, and the signature header
                // carries a constant rather than a value computed from the body.
                byte[] answer = "{\"status\":\"OK\",\"isValid\":true}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("X-Response-Signature", "c2lnbmF0dXJl");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            });
            server.start();
        }
        // Without this, requests left over from an earlier test would break counts such as
        // verifications.size() == 1.
        verifications.clear();
        launch();
        // Fetched after launch() so the service belongs to the activity this test just started.
        store = service(DragonService.STORE);
    }

    /** Sets up what InitializeProducts would behind the licence check. */
    private IabHelper behindTheCheck(String sku, boolean durable) {
        IabHelper helper = new IabHelper(activity, null);
        // The store's listeners, Buy and Restore all go through mHelper, so setting it lets tests
        // fill the helper's inventory and drive the store as if setup had finished.
        ReflectionHelpers.setField(store, "mHelper", helper);
        // getField returns the store's own list and map, so the additions below register the
        // product directly in the store's state.
        List<String> ids = ReflectionHelpers.getField(store, "purchaseIdsList");
        Map<String, StoreService.PurchaseInfo> infos = ReflectionHelpers.getField(store, "purchaseInfos");
        StoreService.PurchaseInfo info = store.new PurchaseInfo();
        info.price = "";
        // The durable flag decides what happens after a purchase is verified: the non-durable
        // "gems" product is expected to be consumed from the inventory.
        info.isDurable = durable;
        ids.add(sku);
        infos.put(sku, info);
        return helper;
    }

    /** Verification fails without the pv_rsa key and tells nothing: give its answer time to come. */
    private static void awaitVerification() throws InterruptedException {
        // Twenty rounds of 50 ms, about one second; idle() after each sleep runs whatever the
        // verification thread posted to the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void licenceCheckKeepsTheStoreUnavailable() {
        assertFalse(store.ServiceIsAvailable());
        store.InitializeProducts("[{\"id\":\"gold\",\"isDurable\":false}]");
        // No helper is created here, so each call below takes its failure path instead of reaching
        // billing.
        assertNull(ReflectionHelpers.getField(store, "mHelper"));
        store.Buy("gold");
        assertFalse(store.CanMakePurchase());
        assertEquals("", store.GetPrice("gold"));
        store.Restore();
        // Buy and Restore each report a failure at once; they are the last two recorded calls, in
        // call order.
        assertEquals(Arrays.asList("StoreService.nativeOnPurchaseFail", "StoreService.nativeOnPurchaseRestoreFail"),
                callNames().subList(callNames().size() - 2, callNames().size()));
        assertEquals(Arrays.<Object>asList("gold"), calls("StoreService.nativeOnPurchaseFail").get(0));

        assertTrue(store.GotInternetConnection());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the shadow's active network makes GotInternetConnection return false, so it
        // reads the connectivity service on every call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(store.GotInternetConnection());
    }

    @Test
    public void inventoryRecordsPricesAndVerifiesOwnedPurchases() throws Exception {
        // Durable, so the owned purchase stays in the inventory rather than being consumed.
        IabHelper helper = behindTheCheck("gold", true);
        helper.inventory.addSkuDetails(new SkuDetails("gold", "1\u00a0000 RUB"));
        Purchase owned = new Purchase("{\"productId\":\"gold\",\"orderId\":\"1\"}", "signed");
        helper.inventory.addPurchase(owned);
        // Passing the store's own inventory listener makes the store record prices and send each
        // owned purchase for verification.
        helper.queryInventoryAsync(true, null, store.mGotInventoryListener);
        idle();
        assertTrue(store.CanMakePurchase());
        assertEquals("1 000 RUB", store.GetPrice("gold"));

        // take() blocks until the server has queued the request, which is sent off the main
        // thread.
        JSONObject request = new JSONObject(verifications.take());
        assertEquals("Android", request.getString("platform"));
        assertEquals("signed", request.getString("signature"));
        assertEquals(activity.getPackageName(), request.getString("bundleId"));
        // responseData is the Base64 of the purchase's original JSON, and signature is the
        // purchase's signature string as given.
        assertEquals(owned.getOriginalJson(), new String(Base64.decode(request.getString("responseData"), Base64.DEFAULT)));
        // 36 characters is the standard hyphenated text form of a UUID: 32 hex digits plus 4
        // hyphens.
        assertEquals(36, request.getString("requestGuid").length());
        // The server's answer produces no callback, so the test waits a fixed time before checking
        // that nothing was granted.
        awaitVerification();
        store.Restore();
        assertEquals(1, calls("StoreService.nativeOnPurchaseRestoreFail").size());
        // The owned purchase was not reported as unfulfilled, because its verification did not
        // succeed.
        assertTrue(calls("StoreService.nativeAddUnfulfilledPurchase").isEmpty());
    }

    @Test
    public void purchaseFlowReportsFailuresAndConsumesConsumables() throws Exception {
        // Non-durable, so a purchase that finishes is consumed from the inventory.
        IabHelper helper = behindTheCheck("gems", false);
        helper.launchPurchaseFlow(activity, "gems", StoreService.RC_REQUEST, store.mPurchaseFinishedListener, "");
        idle();
        // This first failure carries an empty argument, while the failures that follow carry the
        // SKU "gems".
        assertEquals(Arrays.<Object>asList(""), calls("StoreService.nativeOnPurchaseFail").get(0));

        Purchase paid = new Purchase("{\"productId\":\"gems\"}", "signed");
        helper.inventory.addPurchase(paid);
        // Calling the listener directly with an OK result sends the purchase to the server; the
        // store still records a failure for "gems" and consumes the purchase.
        store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "paid"), paid);
        // Verification runs off the main thread, so the test polls until the failure count reaches
        // 2.
        await(() -> calls("StoreService.nativeOnPurchaseFail").size() == 2);
        assertEquals(Arrays.<Object>asList("gems"), calls("StoreService.nativeOnPurchaseFail").get(1));
        assertNull(helper.inventory.getPurchase("gems"));

        // An unreachable verification service fails the purchase too (the next test starts it again).
        server.stop(0);
        // Resetting the static field makes the next test's start() create a new server on the same
        // port.
        server = null;
        // Added again because the previous round consumed it.
        helper.inventory.addPurchase(paid);
        store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "paid"), paid);
        await(() -> calls("StoreService.nativeOnPurchaseFail").size() == 3);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "paid"), paid);
        // With no active network the store fails the purchase before any request is made, so the
        // count is already 4 without waiting.
        assertEquals(4, calls("StoreService.nativeOnPurchaseFail").size());

        helper.inventory.addPurchase(paid);
        // ReportFulfillment works on the purchase kept in the product's PurchaseInfo, so both that
        // field and the inventory entry are set first.
        ReflectionHelpers.<Map<String, StoreService.PurchaseInfo>>getField(store, "purchaseInfos").get("gems").purchase = paid;
        store.ReportFulfillment("gems");
        idle();
        assertNull(helper.inventory.getPurchase("gems"));
        // Only the first verification reached the server: the third had no server to reach, and
        // the fourth and the fulfilment sent none.
        assertEquals(1, verifications.size());
    }

    /**
     * Builds the result intent of the SMS payment activity; only the status and credit amount
     * vary, while price, currency and payment code are fixed.
     */
    private static Intent payment(int status, String credits) {
        return new Intent().putExtra("billing_status", status).putExtra("credit_amount", credits)
                .putExtra("price_amount", "0.99").putExtra("price_currency", "EUR").putExtra("payment_code", "p1");
    }

    @Test
    public void smsPaymentsThroughFortumo() {
        store.BuyVirtualCurrency("unmapped", "{}");
        // A product with no service mapping starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        store.MapServicePurchase("FORTUMO", "gold100", "ServiceID", "sid");
        // Service names and keys are matched without regard to case: "FORTUMO" and "fortumo",
        // "ServiceID" and "SERVICESECRET" feed the serviceId and serviceSecret extras.
        store.MapServicePurchase("fortumo", "gold100", "SERVICESECRET", "secret");
        // The argument is JSON whose cuid field is itself a JSON string, hence the doubly escaped
        // quotes.
        store.BuyVirtualCurrency("gold100", "{\"cuid\":\"{\\\"platform_type\\\":\\\"android\\\",\\\"udid\\\":\\\"u1\\\",\\\"guid\\\":\\\"g1\\\"}\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StoreService.FORTUMO_REQUEST, started.requestCode);
        assertEquals("sid", started.intent.getStringExtra("serviceId"));
        assertEquals("secret", started.intent.getStringExtra("serviceSecret"));
        assertEquals("a39dd351f84aaea02d40127ba7fe0402", started.intent.getStringExtra("productName"));

        assertTrue(store.onActivityResult(StoreService.FORTUMO_REQUEST, Activity.RESULT_OK, payment(2, "100")));
        assertTrue(store.onActivityResult(StoreService.FORTUMO_REQUEST, Activity.RESULT_OK, payment(3, "100")));
        // An intent without a billing status, a cancelled result and a null intent each return
        // false; two of these three add a failure with every detail set to "Unknown".
        assertFalse(store.onActivityResult(StoreService.FORTUMO_REQUEST, Activity.RESULT_OK, new Intent()));
        assertFalse(store.onActivityResult(StoreService.FORTUMO_REQUEST, Activity.RESULT_CANCELED, new Intent()));
        assertFalse(store.onActivityResult(StoreService.FORTUMO_REQUEST, Activity.RESULT_OK, null));
        // Status 2 is the one success: the credit string "100" arrives as the integer 100, and the
        // second detail is "Unknown" because the intent doesn't supply it.
        assertEquals(Arrays.<Object>asList("gold100", 100, "Unknown", "0.99", "EUR", "p1"), calls("StoreService.nativeOnSMSPaymentSuccess").get(0));
        List<Object> unknown = Arrays.<Object>asList("gold100", "Unknown", "Unknown", "Unknown", "Unknown");
        assertEquals(Arrays.asList(Arrays.<Object>asList("gold100", "Unknown", "0.99", "EUR", "p1"), unknown, unknown),
                calls("StoreService.nativeOnSMSPaymentFail"));
        // A request code other than the SMS payment code isn't handled by this path.
        assertFalse(store.onActivityResult(StoreService.RC_REQUEST, Activity.RESULT_OK, null));
    }
}
