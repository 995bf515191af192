/*
 * Bridges a Unity game and the native payment code. Unity sends JSON command strings in, and
 * results go back to Unity as JSON messages. createInstance stores the activity and makes the
 * single shared instance; sendPaymentMessageToNative parses a command, and process dispatches it
 * on the UI thread by its action name. An INITIALIZE command fills the handlers map with one
 * response handler per billing action, and process publishes the matching handler through
 * Payment.responseHandler before calling Payment. Those handlers report back through sendSuccess
 * and sendError, which wrap the payload together with its action name.
 */
package com.caltabex.plugins.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caltabex.plugins.iap.util.StorageUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAndroid {
    /**
     * toString on a Class yields "class " followed by the full class name, so log lines are tagged
     * with that whole string.
     */
    private static final String TAG = PaymentAndroid.class.toString();

    // Unity message information.
    private static final String UNITY_RESPONSE_CLASS = "PaymentResponseHandler";
    /**
     * UnitySendMessage addresses a GameObject by name and a method on its scripts; success and
     * error responses go to the same object but to different methods.
     */
    private static final String UNITY_RESPONSE_METHOD = "OnPaymentResponseComplete";
    private static final String UNITY_ERROR_METHOD = "OnPaymentResponseError";

    /**
     * Overwritten by createInstance on every call and read by sendPaymentMessageToNative, so it
     * must be set before any message is sent.
     */
    private static Activity _mainActivity = null;
    public static PaymentAndroid instance = null;

    /**
     * Keyed by action name. It is filled only by initialize and read by process, so every lookup
     * gives null until INITIALIZE has run. INITIALIZE, CLEAR_HISTORY_ALL and CLEAR_HISTORY never
     * get an entry.
     */
    private HashMap<String, PaymentResponseHandler> handlers = new HashMap<String, PaymentResponseHandler>();

    /**
     * Replaces the stored activity each time but creates the instance only once, so later calls
     * keep the existing handlers. The returned string is a constant, not a status.
     */
    public static String createInstance(Activity activity) {
        _mainActivity = activity;
        if (instance == null) {
            instance = new PaymentAndroid();
        }
        return "instance";
    }

    /**
     * Runs the command against the activity stored by createInstance, so createInstance must have
     * been called first.
     */
    public void sendPaymentMessageToNative(String message) {
        execute(_mainActivity, message);
    }

    private void initialize(final Activity inActivity) {
        // The clear happens at once on the calling thread, while the new handlers are added later
        // on the UI thread, so the map stays empty between the two.
        handlers.clear();

        inActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "initialize...");

                Context appContext = inActivity.getApplicationContext();

                // 1) PURCHASE
                handlers.put(PaymentStringKey.Action.PURCHASE, new PaymentResponseHandler(appContext) {
                    public void onStart() {
                        super.onStart();
                    }

                    // The handlers differ only in the action name they pass on, which lets Unity
                    // match a response to its request; the response code is not forwarded.
                    public void onComplete(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendSuccess(PaymentStringKey.Action.PURCHASE, extras);
                    }

                    public void onError(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendError(PaymentStringKey.Action.PURCHASE, extras);
                    }
                });

                // 2) CHECK_UNFINISHED_PAYMENT
                handlers.put(PaymentStringKey.Action.CHECK_UNFINISHED_PAYMENT, new PaymentResponseHandler(appContext) {
                    public void onStart() {
                        super.onStart();
                    }

                    public void onComplete(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendSuccess(PaymentStringKey.Action.CHECK_UNFINISHED_PAYMENT, extras);
                    }

                    public void onError(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendError(PaymentStringKey.Action.CHECK_UNFINISHED_PAYMENT, extras);
                    }
                });

                // 3) GET_PRODUCT_INFO
                handlers.put(PaymentStringKey.Action.GET_PRODUCT_INFO, new PaymentResponseHandler(appContext) {
                    public void onStart() {
                        super.onStart();
                    }

                    public void onComplete(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendSuccess(PaymentStringKey.Action.GET_PRODUCT_INFO, extras);
                    }

                    public void onError(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendError(PaymentStringKey.Action.GET_PRODUCT_INFO, extras);
                    }
                });

                // 4) GET_PRODUCT_INFO_SUBS
                handlers.put(PaymentStringKey.Action.GET_PRODUCT_INFO_SUBS, new PaymentResponseHandler(appContext) {
                    public void onStart() {
                        super.onStart();
                    }

                    public void onComplete(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendSuccess(PaymentStringKey.Action.GET_PRODUCT_INFO_SUBS, extras);
                    }

                    public void onError(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendError(PaymentStringKey.Action.GET_PRODUCT_INFO_SUBS, extras);
                    }
                });

                // 5) QUERY_PURCHASES
                handlers.put(PaymentStringKey.Action.QUERY_PURCHASES, new PaymentResponseHandler(appContext) {
                    public void onStart() {
                        super.onStart();
                    }

                    public void onComplete(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendSuccess(PaymentStringKey.Action.QUERY_PURCHASES, extras);
                    }

                    public void onError(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendError(PaymentStringKey.Action.QUERY_PURCHASES, extras);
                    }
                });

                // 6) CONSUME
                handlers.put(PaymentStringKey.Action.CONSUME, new PaymentResponseHandler(appContext) {
                    public void onStart() {
                        super.onStart();
                    }

                    public void onComplete(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendSuccess(PaymentStringKey.Action.CONSUME, extras);
                    }

                    public void onError(int responseCode, JSONObject extras) {
                        PaymentAndroid.this.sendError(PaymentStringKey.Action.CONSUME, extras);
                    }
                });

                // Sent only after all six handlers are registered, inside the same UI-thread task.
                // The result is null, and JSONObject.put with a null value leaves the key out, so
                // Unity receives only the action name.
                sendSuccess(PaymentStringKey.Action.INITIALIZE, null);
            }
        });
    }

    /**
     * Malformed JSON is only printed: nothing is sent to Unity and no handler runs.
     */
    public void execute(Activity activity, String message) {
        try {
            process(activity, new JSONObject(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSuccess(final String action, final JSONObject result) {
        // For example, sendSuccess("CONSUME", obj) sends {"action":"CONSUME","result":obj} to
        // OnPaymentResponseComplete.
        JSONObject resultToSend = new JSONObject();
        try {
            resultToSend.put(PaymentStringKey.action, action);
            resultToSend.put(PaymentStringKey.result, result);
            Log.d(TAG, "sendSuccess: " + resultToSend.toString());
            UnityPlayer.UnitySendMessage(UNITY_RESPONSE_CLASS, UNITY_RESPONSE_METHOD, resultToSend.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same envelope as sendSuccess, but puts the payload under the error key and sends it
     * to OnPaymentResponseError; unlike sendSuccess, it does not log.
     */
    public void sendError(final String action, final JSONObject errorMessage) {
        // convert to JSON
        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put(PaymentStringKey.action, action);
            errorObject.put(PaymentStringKey.error, errorMessage);
            UnityPlayer.UnitySendMessage(UNITY_RESPONSE_CLASS, UNITY_ERROR_METHOD, errorObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * A missing action yields "", which matches no branch. Exceptions inside a branch are printed
     * and sent as an error to the action's handler.
     */
    protected void process(final Activity inActivity, final JSONObject data) {
        final String actionName = data.optString(PaymentStringKey.action);

        // The action name and data are captured as finals, so the whole dispatch, every Payment
        // call included, runs later on the UI thread and not on the caller's thread.
        inActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before any branch runs, so Payment can answer the current request. It stores
                // null for actions without a handler, and for every action before INITIALIZE has
                // filled the map.
                Payment.responseHandler = handlers.get(actionName);

                if (actionName.equals(PaymentStringKey.Action.INITIALIZE)) {
                    initialize(inActivity);
                } else if (actionName.equals(PaymentStringKey.Action.PURCHASE)) {
                    try {
                        Payment payment = Payment.getInstanceForClearData(inActivity);
                        // Absent itemId, itemType or extraData become empty strings, and an absent
                        // isConsume counts as true. Unlike the check and query branches, this
                        // branch applies no default item type.
                        payment.SetBuySku(data.optString(PaymentStringKey.ITEM_ID));
                        payment.SetItemType(data.optString(PaymentStringKey.ITEM_TYPE));
                        payment.SetPayload(data.optString(PaymentStringKey.EXTRA_DATA));
                        payment.SetIsConsume(data.optBoolean(PaymentStringKey.IS_CONSUME, true));
                        payment.buyStart();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The failure goes through Payment as the exception's toString text, which
                        // is the class name followed by the message.
                        Payment.getInstance(inActivity).sendErrorMessage(e.toString());
                    }
                } else if (actionName.equals(PaymentStringKey.Action.CHECK_UNFINISHED_PAYMENT)) {
                    try {
                        Payment payment = Payment.getInstanceForClearData(inActivity);
                        // itemType defaults to inapp when absent.
                        payment.SetItemType(data.optString(PaymentStringKey.ITEM_TYPE, "inapp"));
                        payment.checkUnfinished();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Payment.getInstance(inActivity).sendErrorMessage(e.toString());
                    }
                } else if (actionName.equals(PaymentStringKey.Action.CLEAR_HISTORY_ALL)) {
                    // Neither history branch has a handler in the map, so responseHandler is null
                    // here and nothing is reported to Unity.
                    StorageUtil.clearDataAll(inActivity);
                } else if (actionName.equals(PaymentStringKey.Action.CLEAR_HISTORY)) {
                    // A missing orderId is passed on as an empty string.
                    StorageUtil.clearData(inActivity, data.optString(PaymentStringKey.ORDER_ID));
                } else if (actionName.equals(PaymentStringKey.Action.GET_PRODUCT_INFO)) {
                    try {
                        // itemIds is a JSON array, either embedded or as a string. For example,
                        // "[\"a\",\"b\"]" becomes the list [a, b]. A missing key gives "", which
                        // JSONArray rejects, so an error is sent.
                        String itemIds = data.optString(PaymentStringKey.ITEM_IDS);
                        List<String> itemIdsArray = new ArrayList<String>();
                        JSONArray itemIdsJsonArray = new JSONArray(itemIds);
                        for (int i = 0; i < itemIdsJsonArray.length(); i++) {
                            itemIdsArray.add(itemIdsJsonArray.optString(i));
                        }

                        Payment payment = Payment.getInstanceForClearData(inActivity);
                        payment.SetItemIds(itemIdsArray);
                        // The item type is fixed to inapp here; the subscription branch below is
                        // identical except that it uses subs.
                        payment.SetItemType("inapp");
                        payment.getProductInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Payment.getInstance(inActivity).sendErrorMessage(e.toString());
                    }
                } else if (actionName.equals(PaymentStringKey.Action.GET_PRODUCT_INFO_SUBS)) {
                    try {
                        String itemIds = data.optString(PaymentStringKey.ITEM_IDS);
                        List<String> itemIdsArray = new ArrayList<String>();
                        JSONArray itemIdsJsonArray = new JSONArray(itemIds);
                        for (int i = 0; i < itemIdsJsonArray.length(); i++) {
                            itemIdsArray.add(itemIdsJsonArray.optString(i));
                        }

                        Payment payment = Payment.getInstanceForClearData(inActivity);
                        payment.SetItemIds(itemIdsArray);
                        payment.SetItemType("subs");
                        payment.getProductInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Payment.getInstance(inActivity).sendErrorMessage(e.toString());
                    }
                } else if (actionName.equals(PaymentStringKey.Action.QUERY_PURCHASES)) {
                    try {
                        Payment payment = Payment.getInstanceForClearData(inActivity);
                        // itemType defaults to inapp when absent, as in the unfinished-payment
                        // check.
                        payment.SetItemType(data.optString(PaymentStringKey.ITEM_TYPE, "inapp"));
                        payment.queryPurchases();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Payment.getInstance(inActivity).sendErrorMessage(e.toString());
                    }
                } else if (actionName.equals(PaymentStringKey.Action.CONSUME)) {
                    try {
                        // Parsed the same way as itemIds in the product-info branches; this branch
                        // sets no item type before consume.
                        String items = data.optString(PaymentStringKey.ITEM_IDS);
                        List<String> itemIdsArray = new ArrayList<String>();
                        JSONArray itemIdsJsonArray = new JSONArray(items);
                        for (int i = 0; i < itemIdsJsonArray.length(); i++) {
                            itemIdsArray.add(itemIdsJsonArray.optString(i));
                        }

                        Payment payment = Payment.getInstanceForClearData(inActivity);
                        payment.SetItemIds(itemIdsArray);
                        payment.consume();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Payment.getInstance(inActivity).sendErrorMessage(e.toString());
                    }
                }
            }
        });
    }
}
