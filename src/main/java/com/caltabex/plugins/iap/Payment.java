/*
 * Wraps the Google Play Billing client as a single shared object that callers drive by setting
 * request fields (item ids, item type, sku, payload, consume flag) and then calling an action
 * method. Each action first records its name in _startAction; if no connection is up, onConnect
 * builds a client and starts connecting, and onBillingSetupFinished marks the connection and has
 * onSetupComplete call the recorded action again. A purchase starts in buyStart and finishes in
 * onPurchasesUpdated, which acknowledges or consumes it before SendResponseResult builds the
 * receipt. Every result goes as JSON, with "status" 1 for success, 0 for error and -1 for cancel,
 * to the static responseHandler, which is cleared after its first answer.
 */
package com.caltabex.plugins.iap;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.caltabex.plugins.iap.util.StorageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 버전 3.0.3.3<br>
 * Google Play 결제 처리를 담당합니다.
 */
public class Payment implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Created once by the double-checked lock in getInstance; volatile lets other threads see the
     * finished object. The activity passed to later getInstance calls is not used, because
     * _activity is only set by the constructor.
     */
    private static volatile Payment INSTANCE;
    /**
     * Cache of product details filled by getProductInfo; buyStart and onPurchasesUpdated look skus
     * up here, so a sku's product info must have been fetched before it can be bought. The first
     * details stored for a sku are kept.
     */
    private HashMap<String, SkuDetails> _skuDetailsMap = new HashMap<>();
    private BillingClient _billingClient;
    /**
     * Set true only when setup finishes with OK and false on disconnect; each action method checks
     * it to decide whether to connect first.
     */
    private boolean _isConnect;

    /**
     * Name of the last requested action, replayed by onSetupComplete once the connection is set
     * up.
     */
    private String _startAction;
    private String _itemType;
    private String _buySku;
    private String _payload;
    private List<String> _itemIds;
    /**
     * Chooses consume or acknowledge for purchases that are not subscriptions. It is false on a
     * new instance but set to true by getInstanceForClearData.
     */
    private boolean _isConsume;

    /**
     * Context for building the client, launching the purchase screen and reading or writing
     * StorageUtil data.
     */
    static Activity _activity;
    static final String TAG = "GooglePlayBilling v3.0.3.3";

    public static Payment getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (Payment.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Payment(activity);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 이 함수를 사용 후 필요한 데이터를 재설정 해주시면 됩니다.
     */
    public static Payment getInstanceForClearData(Activity activity) {
        INSTANCE = getInstance(activity);
        // Clears every request field so values from an earlier request do not carry over.
        // _isConsume becomes true, so a caller that wants acknowledge only must call
        // SetIsConsume(false) after this.
        INSTANCE._startAction = null;
        INSTANCE._itemIds = null;
        INSTANCE._itemType = null;
        INSTANCE._buySku = null;
        INSTANCE._isConsume = true;
        INSTANCE._payload = null;
        return INSTANCE;
    }

    private Payment(Activity activity) {
        _activity = activity;
    }

    /**
     * 요청 결과를 전달받는 콜백입니다. 한 번 응답한 뒤 해제됩니다.
     */
    public static PaymentResponseHandler responseHandler;

    /**
     * 상품 ID들 입니다.
     */
    public void SetItemIds(List<String> ids) {
        // Skus to query in getProductInfo and to filter by there and in consume; both methods call
        // contains on it, so it must be set before they run.
        _itemIds = ids;
    }

    /**
     * 상품 타입 저장입니다.<br>
     * 상수값이  SkuDetailsParams 또는 BillingClient.SkuType 호출시 사용됩니다.<br>
     * "inapp" or "subs"
     */
    public void SetItemType(String type) {
        _itemType = type;
    }

    public void SetIsConsume(boolean isConsume) {
        _isConsume = isConsume;
    }

    public void SetBuySku(String sku) {
        _buySku = sku;
    }

    public void SetPayload(String payload) {
        _payload = payload;
    }

    /**
     * 구매하려는 상품의 데이터를 저장하고 있는 SkuDetails 객체를 반환합니다.
     *
     * @param sku 원하는 Sku Id
     * @return Sku 정보
     * @see BillingClient
     * @see SkuDetails
     */
    SkuDetails getSkuDetails(String sku) {
        // A null result means getProductInfo has not returned this sku yet; callers report it as
        // "can't find sku".
        if (_skuDetailsMap != null && _skuDetailsMap.containsKey(sku)) {
            return _skuDetailsMap.get(sku);
        }
        return null;
    }

    /**
     * BillingClient 객체를 생성하고 Google Play 결제 서비스에 연결을 시작합니다.
     */
    void onConnect() {
        // Builds a new client on every call and registers this object as the purchase listener, so
        // each purchase result reaches onPurchasesUpdated.
        _billingClient = BillingClient.newBuilder(_activity).setListener(this).enablePendingPurchases().build();

        // A newly built client is not yet ready, so the usual path is startConnection, whose
        // result arrives in onBillingSetupFinished because this object is also the state listener.
        if (!_billingClient.isReady()) {
            _billingClient.startConnection(this);
        } else {
            sendErrorMessage("billingClient not ready.");
        }
    }

    /**
     * 연결이 완료되면 _startAction 에 저장된 작업을 이어서 실행합니다.
     */
    void onSetupComplete() {
        // Each branch calls the action method again; it sets _startAction once more and, now that
        // _isConnect is true, goes on to the real request. INITIALIZE only reports the connection
        // as a success.
        if (_startAction.equals("INITIALIZE")) {
            sendSuccess();
        } else if (_startAction.equals("CHECK_UNFINISHED_PAYMENT")) {
            checkUnfinished();
        } else if (_startAction.equals("GET_PRODUCT_INFO")) {
            getProductInfo();
        } else if (_startAction.equals("PURCHASE")) {
            buyStart();
        } else if (_startAction.equals("GET_PRODUCT_INFO_SUBS")) {
            getProductInfo();
        } else if (_startAction.equals("QUERY_PURCHASES")) {
            queryPurchases();
        } else if (_startAction.equals("CONSUME")) {
            consume();
        }
    }

    /**
     * 구매 프로세스를 시작하기 위해서 BillingClient 를 생성 합니다.<br>
     * 연결이 완료되면 성공 메시지를 전달합니다.<br>
     * <p>
     * Background Logic <br>
     * onConnect()-></b>onBillingSetupFinished<br>
     * </p>
     */
    public void initialize() {
        // Success is sent from onSetupComplete after the connection is set up, not from here; a
        // new client is built even if one is already connected.
        _startAction = "INITIALIZE";
        onConnect();
    }

    /**
     * 인앱 상품에 대한 상세 정보를 요청합니다.<br>
     * ItemIds 를 입력하면 여러개 자동 입력 가능합니다.<br>
     * ItemType 을 설정하면 구독 상품과 인앱 상품에 대한 정보를 받을 수 있습니다.<br>
     * "inapp" or "subs"<br>
     * 연결되어 있지 않으면 먼저 연결한 뒤 다시 요청합니다.
     */
    public void getProductInfo() {
        _startAction = "GET_PRODUCT_INFO";
        // Example: on the first call _isConnect is false, so onConnect runs and this method
        // returns; after setup ends with OK, onSetupComplete calls getProductInfo again and the
        // query below is made.
        if (!_isConnect) {
            onConnect();
            return;
        }

        // _itemType picks "inapp" or "subs" products and _itemIds gives the skus to look up.
        final SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(_itemType).setSkusList(_itemIds).build();
        _billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(final BillingResult result, List<SkuDetails> skuDetailsList) {
                // This callback runs after the query finishes, so its answer goes to whichever
                // responseHandler is set at that time.
                if (result == null) {
                    sendErrorMessage("onSkuDetailsResponse: null BillingResult");
                    return;
                }

                int responseCode = result.getResponseCode();
                String debugMessage = result.getDebugMessage();
                // The list is checked before the response code, so a null list is reported as an
                // error (status 0) even when the code is USER_CANCELED.
                if (skuDetailsList == null) {
                    sendErrorMessage(debugMessage);
                    return;
                }

                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        JSONObject sendData = new JSONObject();
                        JSONArray skuArray = new JSONArray();

                        // Every returned sku is cached, including skus not in _itemIds.
                        for (SkuDetails details : skuDetailsList) {
                            if (!_skuDetailsMap.containsKey(details.getSku())) {
                                _skuDetailsMap.put(details.getSku(), details);
                            }
                        }

                        try {
                            for (SkuDetails details : skuDetailsList) {
                                // Only requested skus reach the caller, each as the original
                                // product JSON parsed into an object. Example: _itemIds = [a, b]
                                // and the query returns a and c, so productInfo holds a only while
                                // the cache gains a and c.
                                if (_itemIds.contains(details.getSku())) {
                                    JSONObject skuJson = new JSONObject(details.getOriginalJson());
                                    skuArray.put(skuJson);
                                }
                            }

                            sendData.put("status", 1);
                            sendData.put("productInfo", skuArray);
                            sendSuccess(sendData);

                        } catch (JSONException e) {
                            sendErrorMessage(e.getMessage());
                        }
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        userCanceled();
                        break;
                    default:
                        sendErrorMessage(debugMessage);
                }
            }
        });
    }

    /**
     * _buySku 상품의 결제 화면을 띄우고 결제가 시작되면 payload 를 저장합니다.
     */
    public void buyStart() {
        _startAction = "PURCHASE";
        // This action needs a client that is already ready and reports an error otherwise, rather
        // than connecting as the other actions do.
        if (_billingClient == null || !_billingClient.isReady()) {
            sendErrorMessage("BillingClient is not ready");
            return;
        }
        if (!_isConnect) {
            onConnect();
            return;
        }
        // The sku must already be cached by an earlier getProductInfo call.
        SkuDetails skuDetails = getSkuDetails(_buySku);
        if (skuDetails == null) {
            sendErrorMessage("can't find sku : " + _buySku);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // launchBillingFlow only opens the purchase screen; the purchase result arrives later
        // through onPurchasesUpdated, so no success is sent from this method.
        BillingResult result = _billingClient.launchBillingFlow(_activity, params);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            sendErrorMessage("buyStart(): BillingResponse: " + responseCode + " " + result.getDebugMessage());
            return;
        }

        // The payload is saved under the sku so that SendResponseResult and checkUnfinished can
        // add it to the receipt as developerPayload.
        StorageUtil.savePayload(_activity, skuDetails.getSku(), _payload);
    }

    /**
     * Google Play 에 남아 있는 구매 내역을 가져와 저장한 뒤<br>
     * 저장된 영수증 전체를 전달합니다. 인앱 상품은 소비 처리합니다.
     */
    public void checkUnfinished() {
        _startAction = "CHECK_UNFINISHED_PAYMENT";
        if (!_isConnect) {
            onConnect();
            return;
        }

        // Reads the purchases Google Play holds for _itemType and returns them in this call, with
        // no listener.
        Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(_itemType);

        // With no purchases the receipts stored earlier are still sent.
        if (purchasesResult == null || purchasesResult.getPurchasesList() == null || purchasesResult.getPurchasesList().size() == 0) {
            sendUnfinishedSuccess();
            return;
        }

        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            final ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            // Only "inapp" purchases are consumed; the consume runs in the background, its result
            // is not waited on, and the receipt below is stored in either case.
            if ("inapp".equals(_itemType)) {
                _billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult consumeResponseResult, String purchaseToken) {
                    }
                });
            }

            try {
                // The stored receipt is the original purchase JSON plus the payload saved for its
                // sku, kept under the order id together with the signature.
                JSONObject signedDataObj = new JSONObject(purchase.getOriginalJson());
                signedDataObj.put("developerPayload", StorageUtil.getPayload(_activity, purchase.getSku()));

                StorageUtil.saveSignedDataAndSignature(_activity, purchase.getOrderId(), signedDataObj.toString(), purchase.getSignature());
            } catch (JSONException e) {
                // A purchase whose JSON fails to parse is logged and skipped, and the loop goes on
                // to the next one.
                e.printStackTrace();
            }
        }

        // Sends every stored receipt, not only the purchases found by this query.
        sendUnfinishedSuccess();
    }

    /**
     * Google Play 에 남아 있는 ItemType 의 구매 내역을 조회해서 전달합니다.
     */
    public void queryPurchases() {
        _startAction = "QUERY_PURCHASES";
        if (!_isConnect) {
            onConnect();
            return;
        }

        // Unlike checkUnfinished, nothing is consumed or stored here; the purchases are only
        // reported.
        Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(_itemType);

        try {
            JSONObject sendData = new JSONObject();
            JSONArray purchaseArray = new JSONArray();

            // A null or empty result still gives status 1 with an empty purchaseInfo array.
            if (purchasesResult != null && purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() != 0) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    JSONObject purchaseObject = new JSONObject();
                    // putOpt leaves a key out when its value is null, so a purchase with no order
                    // id has no orderId key.
                    purchaseObject.putOpt("orderId", purchase.getOrderId());
                    purchaseObject.putOpt("purchaseData", new JSONObject(purchase.getOriginalJson()));
                    purchaseObject.putOpt("signature", purchase.getSignature());
                    purchaseArray.put(purchaseObject);
                }
            }

            sendData.put("status", 1);
            sendData.put("purchaseInfo", purchaseArray);
            sendSuccess(sendData);
        } catch (JSONException e) {
            e.printStackTrace();
            sendErrorMessage(e.toString());
        }
    }

    /**
     * 보유 중인 인앱 상품 가운데 ItemIds 에 포함된 상품을 소비 처리합니다.
     */
    public void consume() {
        _startAction = "CONSUME";
        if (!_isConnect) {
            onConnect();
            return;
        }

        // Always queries in-app purchases, whatever _itemType is, and consumes only those whose
        // sku is in _itemIds.
        Purchase.PurchasesResult result = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (result != null && result.getPurchasesList() != null && result.getPurchasesList().size() != 0) {
            for (Purchase purchase : result.getPurchasesList()) {
                if (_itemIds.contains(purchase.getSku())) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    _billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult consumeResponseResult, String purchaseToken) {
                        }
                    });
                }
            }
        }

        // Success is sent right after the consumes are started, before any of their results come
        // back.
        sendSuccess();
    }

    /**
     * 저장된 모든 영수증을 모아 전달합니다.<br>
     * 파싱에 실패하면 저장된 데이터를 모두 삭제합니다.
     */
    void sendUnfinishedSuccess() {
        Map<String, ?> allDataMap = StorageUtil.getAllData(_activity);
        JSONObject sendData = new JSONObject();
        JSONArray purchaseArray = new JSONArray();

        try {
            for (String key : allDataMap.keySet()) {
                // Each stored value is cast to String and parsed as one receipt object.
                JSONObject purchaseInfoObject = new JSONObject((String) allDataMap.get(key));
                purchaseArray.put(purchaseInfoObject);
            }
            sendData.put("status", 1);
            sendData.put("purchaseInfo", purchaseArray);
        } catch (JSONException e) {
            // Because status and purchaseInfo are put only after the loop, a parse failure leaves
            // sendData empty; storage is cleared and that empty object is still sent as a success.
            e.printStackTrace();
            StorageUtil.clearDataAll(_activity);
        }

        sendSuccess(sendData);
    }

    /**
     * 결제 과정을 중간에 취소 시 Fail Message 를 JSON 으로 전달하는 함수 입니다.
     */
    private void userCanceled() {
        JSONObject sendData = new JSONObject();
        try {
            // -1 marks a cancel by the user, unlike 0 for errors and 1 for success.
            sendData.put("status", -1);
            sendData.put("msg", "user canceled");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendError(sendData);
    }

    /**
     * 에러 메시지를 JSON 형태로 전달하도록 설정 하였습니다.
     *
     * @param message 에러 정보
     */
    void sendErrorMessage(String message) {
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("status", 0);
            sendData.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendError(sendData);
    }

    /**
     * 공통 에러 콜백 처리 함수 입니다.
     *
     * @param sendData JSON 객체로 전달한 데이터
     */
    private void sendError(JSONObject sendData) {
        if (responseHandler != null) {
            // The handler answers once and is then cleared, so later results are dropped until a
            // new handler is set. Errors pass 0 as the first argument and successes pass 1.
            responseHandler.onError(0, sendData);
            responseHandler = null;
        }
    }

    /**
     * 공통 성공 콜백 처리 함수 입니다.
     *
     * @param sendData JSON 객체로 전달한 json 데이터
     */
    private void sendSuccess(JSONObject sendData) {
        if (responseHandler != null) {
            responseHandler.onComplete(1, sendData);
            responseHandler = null;
        }
    }

    /**
     * 기본 성공 메시지를 전달합니다.
     */
    private void sendSuccess() {
        JSONObject sendData = new JSONObject();

        try {
            sendData.put("status", 1);
            sendData.put("msg", "succeeded");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendSuccess(sendData);
    }

    /**
     * Billing Client 를 종료할 때 사용할 함수 입니다.<br>
     * 라이프사이클 ON_DESTROY 시점에 연결을 종료합니다.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // Runs on ON_DESTROY of a lifecycle this object observes; the connection is ended only if
        // the client is ready.
        if (_billingClient != null && _billingClient.isReady()) {
            _billingClient.endConnection();
            _billingClient = null;
        }
    }

    /**
     * 빌링 클라이언트 초기화에 대한 결과 값을 받기 위해 리스너 입니다.<br>
     * 성공하면 요청된 작업을 이어서 실행하고,<br>
     * 실패하면 에러 메시지를 전달합니다.
     *
     * @param result BillingClient에서 초기화처리를 한 후의 결과 값
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        //Google Play 서비스에 연결이 실패 했는지 결과를 알려준다.
        int responseCode = result.getResponseCode();
        // On OK the connection is marked and the recorded action runs again; any other code is
        // reported as an error and _isConnect is left unchanged.
        String debugMessage = result.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            _isConnect = true;
            onSetupComplete();
        } else {
            sendErrorMessage(debugMessage);
        }
    }

    /**
     * 서비스 연결이 끊기면 연결 상태를 해제합니다.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // The next action call sees _isConnect false and connects again through onConnect.
        _isConnect = false;
    }

    /**
     * Google play billing 객체의 응답 상태에 따라 정보를 전달하도록 JSON 형태로 데이터를 만듭니다.
     *
     * @param purchase 구글 빌링 응답 객체
     * @param result   BillingResult 결제 성공 상태
     */
    public void SendResponseResult(Purchase purchase, BillingResult result) {
        // Called from the acknowledge and consume callbacks, so the result checked here is that of
        // the acknowledge or consume step, not of the purchase screen.
        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                JSONObject sendData = new JSONObject();
                JSONObject purchaseInfoObject;
                try {
                    JSONObject signedDataObj = new JSONObject(purchase.getOriginalJson());
                    // Adds the payload that buyStart saved for this sku, so the same data is sent
                    // both as an object (purchaseData) and as a string (signedData).
                    signedDataObj.put("developerPayload", StorageUtil.getPayload(_activity, purchase.getSku()));

                    purchaseInfoObject = new JSONObject();
                    purchaseInfoObject.putOpt("orderId", purchase.getOrderId());
                    purchaseInfoObject.putOpt("purchaseData", signedDataObj);
                    purchaseInfoObject.putOpt("signedData", signedDataObj.toString());
                    purchaseInfoObject.putOpt("signature", purchase.getSignature());

                    sendData.put("status", 1);
                    sendData.put("purchaseInfo", purchaseInfoObject);
                    sendData.put("msg", result.getDebugMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendSuccess(sendData);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                userCanceled();
                break;
            default:
                sendErrorMessage(debugMessage);
                break;
        }
    }

    /**
     * Google Play billing 결제 요청 후 응답 결과를 처리하는 리스너 함수입니다.<br>
     * purchase 리스트 중 첫 번째 항목만 처리합니다.<br>
     * 구독 상품은 승인, 그 외 상품은 isConsume 값에 따라 소비 또는 승인 처리 후<br>
     * 결과를 전달합니다.<br>
     * 응답결과가 없거나 실패인 경우 실패 메시지를 전달 합니다.
     *
     * @param billingResult 영수증 처리의 결과 값
     * @param purchases     사용자가 구매한 정보
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchases) {
        // Receives the result of the purchase screen opened by buyStart.
        if (billingResult == null) {
            sendErrorMessage("onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    sendErrorMessage("onPurchasesUpdated: null purchase list");
                    return;
                } else {
                    for (final Purchase purchase : purchases) {

                        // A sku missing from the cache stops the loop with an error, and the
                        // purchase is neither acknowledged nor consumed.
                        SkuDetails skuDetails = getSkuDetails(purchase.getSku());
                        if (skuDetails == null) {
                            sendErrorMessage("can't find sku : " + purchase.getSku());
                            return;
                        }

                        // Subscriptions are always acknowledged; other purchases are consumed when
                        // _isConsume is true and acknowledged otherwise. Either way the answer
                        // comes later through SendResponseResult.
                        if (BillingClient.SkuType.SUBS.equalsIgnoreCase(skuDetails.getType())) {
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            _billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult acknowledgePurchaseResponseResult) {
                                    SendResponseResult(purchase, acknowledgePurchaseResponseResult);
                                }
                            });
                        } else {
                            if (_isConsume) {
                                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                _billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        SendResponseResult(purchase, billingResult);
                                    }
                                });
                            } else {
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                _billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult acknowledgePurchaseResponseResult) {
                                        SendResponseResult(purchase, acknowledgePurchaseResponseResult);
                                    }
                                });
                            }
                        }
                        // This break leaves the for loop after the first purchase, so any later
                        // purchases in the list are not handled.
                        break;
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                userCanceled();
                break;
            default:
                sendErrorMessage(debugMessage);
                break;
        }
    }
}
