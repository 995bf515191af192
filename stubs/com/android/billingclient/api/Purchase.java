// Stand-in for the Google Play Billing Library 3.0 (not served on the registries here): only what
// Payment.java uses. It plays the Play Store on this machine; see BillingClient.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and a signature computed from that JSON (here the
 * Base64 of its SHA-256 digest; Play signs with its own key).
 */
public class Purchase {
    private final String originalJson;
    private final String sku;
    private final String orderId;
    private final String purchaseToken;

    Purchase(JSONObject json) {
        originalJson = json.toString();
        sku = json.optString("productId");
        orderId = json.optString("orderId");
        purchaseToken = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
