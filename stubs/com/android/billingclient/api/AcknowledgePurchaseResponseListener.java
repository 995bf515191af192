// Stand-in for the Google Play Billing Library 3.0 (not served on the registries here): only what
// Payment.java uses. It plays the Play Store on this machine; see BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
