package com.caltabex.plugins.iap;

import android.content.Context;

import org.json.JSONObject;

/**
 * Receives the result of one Payment request (see Payment.responseHandler): onComplete on
 * success, onError on failure, each with the reply's JSON.
 */
public abstract class PaymentResponseHandler {
    public PaymentResponseHandler(Context context) {
    }

    public void onStart() {
    }

    public abstract void onComplete(int responseCode, JSONObject extras);

    public abstract void onError(int responseCode, JSONObject extras);
}
