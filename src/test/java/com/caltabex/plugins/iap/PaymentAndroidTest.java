/*
 * Robolectric tests that play Unity's side of the billing bridge. Each request goes in as JSON
 * through PaymentAndroid.sendPaymentMessageToNative, and replies come back as log entries under
 * the tag "Unity". send idles the main looper, where BillingClient posts all its results, and
 * returns only entries newer than seen; reply, complete and error check there is exactly one and
 * unwrap its JSON. start() clears both singletons, and most tests send INITIALIZE and a
 * product-info request before buying, since purchaseFailures shows a purchase needs both.
 * BillingClient keeps owned purchases for the whole process, so tests find purchases by orderId
 * rather than counting them.
 */
package com.caltabex.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.talberia.hc.ninjarun.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the billing bridge as Unity does: JSON requests into PaymentAndroid, replies read from
 * what reached UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndroidTest {
    /**
     * Names of the Unity methods a reply can reach; reply expects a message to start with
     * "PaymentResponseHandler." plus one of these and a space.
     */
    private static final String COMPLETE = "OnPaymentResponseComplete";
    private static final String ERROR = "OnPaymentResponseError";
    private static final String INFO_INAPP = "{\"action\":\"GET_PRODUCT_INFO\",\"itemIds\":[\"coins_100\",\"coins_500\",\"unknown\"]}";
    private static final String INFO_SUBS = "{\"action\":\"GET_PRODUCT_INFO_SUBS\",\"itemIds\":[\"vip_monthly\",\"coins_100\"]}";

    private Activity activity;
    /**
     * Index of the first "Unity" log entry that send has not returned yet; it only grows within a
     * test, so each send returns just the messages its own request caused.
     */
    private int seen;

    @Before
    public void start() throws Exception {
        // Each test is a new app process: the singletons of an earlier test are dropped.
        Field payment = Payment.class.getDeclaredField("INSTANCE");
        // The field is not public, so it is made accessible before being set to null; without
        // this, the Payment from an earlier test would be reused.
        payment.setAccessible(true);
        payment.set(null, null);
        PaymentAndroid.instance = null;
        // setup() takes MainActivity through create, start and resume, so it is a running activity
        // when the bridge is created from it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PaymentAndroid.createInstance(activity);
    }

    private void initialize() throws Exception {
        // The INITIALIZE reply is expected to be the request object itself, sent to
        // OnPaymentResponseComplete.
        assertEquals("{\"action\":\"INITIALIZE\"}", reply("{\"action\":\"INITIALIZE\"}", COMPLETE).toString());
    }

    /** Sends a request as Unity does, lets the main thread run, returns what reached Unity since. */
    private List<String> send(String request) {
        PaymentAndroid.instance.sendPaymentMessageToNative(request);
        // BillingClient never answers inside a call but posts to the main looper, so without this
        // idle the replies would not be logged yet and send would return an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Continues from seen, so the entries of earlier requests are skipped. Example: if two
        // entries were read before and the log now has three, only the third is returned.
        for (; seen < logs.size(); seen++) {
            messages.add(logs.get(seen).msg);
        }
        return messages;
    }

    /** The request's single reply, checked to reach the given Unity method. */
    private JSONObject reply(String request, String method) throws Exception {
        List<String> messages = send(request);
        // The whole list is the failure message, so a missing or extra reply shows what did
        // arrive.
        assertEquals(messages.toString(), 1, messages.size());
        String prefix = "PaymentResponseHandler." + method + " ";
        assertTrue(messages.get(0), messages.get(0).startsWith(prefix));
        // The JSON after the prefix. Example: "PaymentResponseHandler.OnPaymentResponseComplete
        // {"result":{...}}" gives the object holding "result".
        return new JSONObject(messages.get(0).substring(prefix.length()));
    }

    private JSONObject complete(String request) throws Exception {
        return reply(request, COMPLETE).getJSONObject("result");
    }

    private JSONObject error(String request) throws Exception {
        return reply(request, ERROR).getJSONObject("error");
    }

    private static String purchase(String sku, String type, boolean consume) {
        // Example: purchase("coins_100", "inapp", true) gives
        // {"action":"PURCHASE","itemId":"coins_100","itemType":"inapp","extraData":"payload-coins_100","isConsume":true};
        // %b writes a bare true or false, which is a JSON boolean.
        return String.format("{\"action\":\"PURCHASE\",\"itemId\":\"%s\",\"itemType\":\"%s\",\"extraData\":\"payload-%s\",\"isConsume\":%b}", sku, type, sku, consume);
    }

    private JSONObject paidPurchase(String sku, String type, boolean consume) throws Exception {
        // BillingClient clears this flag when the flow starts, so each paid purchase needs its own
        // call; without it the flow comes back as user canceled.
        BillingClient.payNextFlow();
        return complete(purchase(sku, type, consume)).getJSONObject("purchaseInfo");
    }

    /** The purchase data of each purchase of that type that the store reports owned, by orderId. */
    private Map<String, JSONObject> owned(String type) throws Exception {
        JSONArray owned = complete("{\"action\":\"QUERY_PURCHASES\",\"itemType\":\"" + type + "\"}").getJSONArray("purchaseInfo");
        Map<String, JSONObject> byOrderId = new HashMap<>();
        for (int i = 0; i < owned.length(); i++) {
            // Each entry carries its orderId beside the purchaseData object, which is what the map
            // keeps.
            byOrderId.put(owned.getJSONObject(i).getString("orderId"), owned.getJSONObject(i).getJSONObject("purchaseData"));
        }
        return byOrderId;
    }

    private static List<String> productIds(JSONObject result) throws Exception {
        JSONArray products = result.getJSONArray("productInfo");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            ids.add(products.getJSONObject(i).getString("productId"));
        }
        return ids;
    }

    @Test
    public void initializeRegistersTheHandlers() throws Exception {
        // Before INITIALIZE, a product-info request is expected to get no reply at all, not an
        // error.
        assertTrue(send(INFO_INAPP).isEmpty());
        initialize();
        complete(INFO_INAPP);
    }

    @Test
    public void productInfoHoldsTheAskedProductsOfEachType() throws Exception {
        initialize();
        assertEquals(List.of("coins_100", "coins_500"), productIds(complete(INFO_INAPP)));
        assertEquals(List.of("vip_monthly"), productIds(complete(INFO_SUBS)));
        // itemIds that is no JSON array gets an error reply, not silence.
        JSONObject notArray = error("{\"action\":\"GET_PRODUCT_INFO\",\"itemIds\":\"coins_100\"}");
        assertEquals(0, notArray.getInt("status"));
        // The error message is expected to begin with the exception's class name, as
        // Throwable.toString gives it.
        assertTrue(notArray.getString("msg"), notArray.getString("msg").startsWith("org.json.JSONException"));
    }

    @Test
    public void purchaseFailures() throws Exception {
        initialize();
        // No billing connection yet: a purchase does not connect by itself.
        JSONObject notReady = error(purchase("coins_100", "inapp", true));
        assertEquals(0, notReady.getInt("status"));
        assertEquals("BillingClient is not ready", notReady.getString("msg"));

        // After this product-info request the purchase gets past the readiness check, and
        // coins_100 and coins_500 are known, so the next two errors come from sku lookup and from
        // the store.
        complete(INFO_INAPP);
        JSONObject unknown = error(purchase("coins_999", "inapp", true));
        assertEquals(0, unknown.getInt("status"));
        assertEquals("can't find sku : coins_999", unknown.getString("msg"));

        // payNextFlow was not called, so BillingClient reports USER_CANCELED; the reply is
        // expected to carry status -1 and BillingClient's debug message.
        JSONObject unpaid = error(purchase("coins_100", "inapp", true));
        assertEquals(-1, unpaid.getInt("status"));
        assertEquals("user canceled", unpaid.getString("msg"));
    }

    @Test
    public void paidPurchaseIsConsumedWithItsPayload() throws Exception {
        initialize();
        complete(INFO_INAPP);
        JSONObject info = paidPurchase("coins_100", "inapp", true);

        JSONObject data = info.getJSONObject("purchaseData");
        assertEquals("coins_100", data.getString("productId"));
        assertEquals("payload-coins_100", data.getString("developerPayload"));
        // signedData is the purchase JSON as the store gives it, as a string; purchaseData is the
        // same JSON parsed.
        assertEquals(data.toString(), info.getString("signedData"));
        assertEquals(data.getString("orderId"), info.getString("orderId"));
        // With isConsume true, the purchase is expected to be consumed, and a consumed purchase is
        // no longer owned, so the query no longer lists its orderId.
        assertFalse(owned("inapp").containsKey(info.getString("orderId")));
    }

    @Test
    public void keptPurchaseIsAcknowledgedListedThenConsumed() throws Exception {
        initialize();
        complete(INFO_INAPP);
        String orderId = paidPurchase("coins_500", "inapp", false).getString("orderId");

        // With isConsume false, the purchase is expected to be acknowledged instead. BillingClient
        // marks the same JSON it returns from later queries, so the flag shows up here.
        assertTrue(owned("inapp").get(orderId).getBoolean("acknowledged"));

        JSONObject consumed = complete("{\"action\":\"CONSUME\",\"itemIds\":[\"coins_500\"]}");
        // A status of 1 marks success in these replies, as in the Java handler test below.
        assertEquals(1, consumed.getInt("status"));
        assertFalse(owned("inapp").containsKey(orderId));
    }

    @Test
    public void subscriptionIsAcknowledgedEvenWhenConsumeIsAsked() throws Exception {
        initialize();
        complete(INFO_SUBS);
        String orderId = paidPurchase("vip_monthly", "subs", true).getString("orderId");

        assertTrue(owned("subs").containsKey(orderId));
        // BillingClient lists owned purchases only under the type they were bought as, so a
        // subscription never appears among in-app purchases.
        assertFalse(owned("inapp").containsKey(orderId));
    }

    @Test
    public void unfinishedPaymentsAreStoredUntilCleared() throws Exception {
        initialize();
        complete(INFO_INAPP);
        // Each kept purchase is expected to leave a receipt stored under its orderId, so two
        // receipts are checked below.
        String first = paidPurchase("coins_100", "inapp", false).getString("orderId");
        String second = paidPurchase("coins_500", "inapp", false).getString("orderId");

        JSONArray receipts = complete("{\"action\":\"CHECK_UNFINISHED_PAYMENT\"}").getJSONArray("purchaseInfo");
        assertEquals(2, receipts.length());
        // The receipts come back in no fixed order, so the first one may belong to either
        // purchase.
        JSONObject signed = new JSONObject(receipts.getJSONObject(0).getString("signedData"));
        assertTrue(List.of(first, second).contains(signed.getString("orderId")));
        assertEquals("payload-" + signed.getString("productId"), signed.getString("developerPayload"));
        // The signature BillingClient gives is the Base64 of a SHA-256 digest, so it is never
        // empty.
        assertFalse(receipts.getJSONObject(0).getString("signature").isEmpty());
        // The in-app purchases found were consumed.
        assertFalse(owned("inapp").containsKey(first));

        // Clearing sends no reply; only the receipt stored under this orderId is removed, and the
        // second one stays.
        assertTrue(send("{\"action\":\"CLEAR_HISTORY\",\"orderId\":\"" + first + "\"}").isEmpty());
        receipts = complete("{\"action\":\"CHECK_UNFINISHED_PAYMENT\"}").getJSONArray("purchaseInfo");
        assertEquals(1, receipts.length());
        assertEquals(second, new JSONObject(receipts.getJSONObject(0).getString("signedData")).getString("orderId"));

        assertTrue(send("{\"action\":\"CLEAR_HISTORY_ALL\"}").isEmpty());
        assertEquals(0, complete("{\"action\":\"CHECK_UNFINISHED_PAYMENT\"}").getJSONArray("purchaseInfo").length());
    }

    @Test
    public void badRequestsGetNoReply() throws Exception {
        initialize();
        // Cut-off JSON, an unknown action and a missing action are all expected to get no reply.
        assertTrue(send("{\"action\":").isEmpty());
        assertTrue(send("{\"action\":\"REFUND\"}").isEmpty());
        assertTrue(send("{\"itemIds\":[\"coins_100\"]}").isEmpty());
    }

    @Test
    public void javaCallerInitializesThenDestroysTheConnection() {
        final List<String> results = new ArrayList<>();
        PaymentResponseHandler handler = new PaymentResponseHandler(activity) {
            public void onComplete(int responseCode, JSONObject extras) {
                results.add(responseCode + " " + extras);
            }

            public void onError(int responseCode, JSONObject extras) {
                results.add("error " + extras);
            }
        };
        Payment payment = Payment.getInstance(activity);
        Payment.responseHandler = handler;
        payment.initialize();
        // Runs the startConnection callback BillingClient posted, after which the success reply
        // reaches the handler.
        shadowOf(Looper.getMainLooper()).idle();
        // The handler gets status 1 as its response code and {"status":1,"msg":"succeeded"} as
        // extras.
        assertEquals(List.of("1 {\"status\":1,\"msg\":\"succeeded\"}"), results);

        payment.destroy();
        // Once the connection is ended, a purchase finds no ready client.
        Payment.responseHandler = handler;
        payment.SetBuySku("coins_100");
        payment.buyStart();
        // Entry 1, because entry 0 holds the reply to initialize; this error arrives without
        // idling the looper.
        assertEquals("error {\"status\":0,\"msg\":\"BillingClient is not ready\"}", results.get(1));
    }
}
