// Stand-in for the Google Play Billing Library 3.0 (not served on the registries here): only what
// Payment.java uses, playing the Play Store on this machine.
// - The catalog is a JSON file, an array of products as Play gives them (productId, type, price,
//   title, description), named by the system property "billing.catalog"; by default
//   stubs/catalog.json.
// - The purchases owned are kept for the whole process, across clients, as Play keeps them.
// - Every flow is unpaid (USER_CANCELED) unless a test calls payNextFlow() first.
// - Results come later on the main thread, as Play's do, never inside the call.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** A purchase the user owns: its sku type and its JSON. */
    private static class Owned {
        final String type;
        final JSONObject json;

        Owned(String type, JSONObject json) {
            this.type = type;
            this.json = json;
        }
    }

    /** Owned purchases by purchase token. */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid;
    private static int orderCount;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the user pays the next billing flow. */
    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored in this stub; the Billing Library's builder throws in build() when
         * enablePendingPurchases was not called or no listener was set, while this build() accepts
         * both.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        BillingResult answer = result(BillingResponseCode.OK, "");
        try {
            String path = System.getProperty("billing.catalog", "stubs/catalog.json");
            JSONArray catalog = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject product = catalog.getJSONObject(i);
                if (product.optString("type").equals(params.type) && params.skus.contains(product.optString("productId"))) {
                    found.add(new SkuDetails(product));
                }
            }
        } catch (Exception e) {
            answer = result(BillingResponseCode.ERROR, "catalog: " + e);
        }
        final BillingResult finalAnswer = answer;
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(finalAnswer, found));
    }

    /**
     * This stub does not check isReady here or in the other request methods, and it always returns
     * OK. The Billing Library's client answers SERVICE_DISCONNECTED when the connection is not
     * ready.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final SkuDetails sku = params.skuDetails;
        final boolean paid = nextFlowPaid;
        nextFlowPaid = false;
        mainHandler.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user canceled"), null);
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("orderId", String.format("GPA.0000-%04d", ++orderCount));
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("productId", sku.getSku());
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("acknowledged", false);
            } catch (JSONException e) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, e.toString()), null);
                return;
            }
            owned.put(json.optString("purchaseToken"), new Owned(sku.getType(), json));
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(new Purchase(json)));
        });
        return result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Owned purchase : owned.values()) {
            if (purchase.type.equals(skuType)) {
                purchases.add(new Purchase(purchase.json));
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.purchaseToken;
        final BillingResult answer = owned.remove(token) != null
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        mainHandler.post(() -> consumeListener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        Owned purchase = owned.get(params.purchaseToken);
        BillingResult answer = result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        if (purchase != null) {
            try {
                purchase.json.put("acknowledged", true);
                answer = result(BillingResponseCode.OK, "");
            } catch (JSONException e) {
                answer = result(BillingResponseCode.ERROR, e.toString());
            }
        }
        final BillingResult finalAnswer = answer;
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(finalAnswer));
    }
}
