/*
 * Holds the JSON key names and action names shared by the Unity bridge and the payment code, so
 * both sides of a message use the same spellings.
 */
package com.caltabex.plugins.iap;

public class PaymentStringKey {
    /**
     * Names the action in both incoming commands and outgoing responses; unlike the other keys, it
     * is not final.
     */
    public static String action = "action";

    public static final String message = "msg";
    /**
     * error and result are the keys that carry the payload in outgoing error and success messages.
     */
    public static final String error = "error";
    public static final String product = "product";

    public static final String status = "status";
    public static final String result = "result";

    public static final String errorCode = "errorCode";

    /**
     * These keys are read from incoming command JSON by the dispatch code.
     */
    public static final String EXTRA_DATA = "extraData";
    public static final String IS_CONSUME = "isConsume";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_IDS = "itemIds";
    public static final String ITEM_TYPE = "itemType";
    public static final String ORDER_ID = "orderId";

    public static final String SIGNATURE = "signature";
    public static final String SIGNED_DATA = "signedData";
    public static final String PURCHASE_DATA = "purchaseData";

    public static final String SUBS_IDS = "subsIds";
    public static final String SAVED_PAYMENT_DATA = "savedPaymentData";
    public static final String PURCHASE_INFO = "purchaseInfo";
    public static final String PRODUCT_INFO = "productInfo";

    /**
     * Action values are compared with equals against an incoming command's action field, so they
     * must match the strings Unity sends exactly, case included.
     */
    public class Action {
        public static final String INITIALIZE = "INITIALIZE";
        public static final String PURCHASE = "PURCHASE";
        public static final String CHECK_UNFINISHED_PAYMENT = "CHECK_UNFINISHED_PAYMENT";
        public static final String GET_PRODUCT_INFO = "GET_PRODUCT_INFO";
        public static final String GET_PRODUCT_INFO_SUBS = "GET_PRODUCT_INFO_SUBS";
        public static final String QUERY_PURCHASES = "QUERY_PURCHASES";
        public static final String CONSUME = "CONSUME";
        public static final String CLEAR_HISTORY_ALL = "CLEAR_HISTORY_ALL";
        public static final String CLEAR_HISTORY = "CLEAR_HISTORY";
    }
}
