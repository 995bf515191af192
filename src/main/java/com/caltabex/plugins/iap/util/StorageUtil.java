package com.caltabex.plugins.iap.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltabex.plugins.iap.PaymentStringKey;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the billing data on the device: the payload of each sku's latest purchase, and the
 * receipts of purchases, one per orderId. Each lives in a preferences file of its own, so the
 * payloads never appear among the receipts.
 */
public class StorageUtil {
    private static final String PAYLOADS = "payment_payloads";
    private static final String RECEIPTS = "payment_receipts";

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void savePayload(Context context, String sku, String payload) {
        prefs(context, PAYLOADS).edit().putString(sku, payload).apply();
    }

    public static String getPayload(Context context, String sku) {
        return prefs(context, PAYLOADS).getString(sku, null);
    }

    /**
     * Stores the receipt {"signedData": ..., "signature": ...} under orderId, replacing an earlier
     * one with the same orderId.
     */
    public static void saveSignedDataAndSignature(Context context, String orderId, String signedData, String signature) throws JSONException {
        JSONObject receipt = new JSONObject();
        receipt.put(PaymentStringKey.SIGNED_DATA, signedData);
        receipt.put(PaymentStringKey.SIGNATURE, signature);
        prefs(context, RECEIPTS).edit().putString(orderId, receipt.toString()).apply();
    }

    /**
     * Every stored receipt by orderId, each a JSON object string.
     */
    public static Map<String, ?> getAllData(Context context) {
        return prefs(context, RECEIPTS).getAll();
    }

    public static void clearData(Context context, String orderId) {
        prefs(context, RECEIPTS).edit().remove(orderId).apply();
    }

    public static void clearDataAll(Context context) {
        prefs(context, RECEIPTS).edit().clear().apply();
    }
}
