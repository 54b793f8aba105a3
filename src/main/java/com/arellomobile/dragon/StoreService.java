/*
 * Connects in-app billing and SMS payments to native game code. InitializeProducts registers
 * products from JSON, sets up the billing helper and queries the owned inventory, caching prices
 * and existing purchases in purchaseInfos. Buy starts the billing purchase flow. Each finished
 * purchase, and each owned item found by the inventory query, goes through verifyPurchase, and the
 * signed server reply decides which native success, fail or unfulfilled callback fires.
 * BuyVirtualCurrency launches an SMS payment activity with credentials stored earlier by
 * MapServicePurchase, and onActivityResult handles that result itself or passes billing results to
 * the helper. Non-durables are consumed after verification or on ReportFulfillment, and Restore
 * replays the verified durables.
 */
package com.arellomobile.dragon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.android.util.SkuDetails;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mp.PaymentRequest;
import mp.PaymentResponse;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service, which allows to buy some products from Google Play Store
 */
@SuppressWarnings({"EmptyCatchBlock", "FieldCanBeLocal"})
public class StoreService {
    private static final String TAG = "StoreService";
    public static final int ID = DragonService.STORE;
    private Activity gameActivity = null;
    // Billing helper, replaced on each InitializeProducts call and set to null by onDestroy; the
    // listeners check for null so they stop working after disposal.
    private IabHelper mHelper;
    // Request code for the billing purchase flow; onActivityResult passes results with any code
    // other than FORTUMO_REQUEST to the helper.
    static final int RC_REQUEST = 10001;
    // Per-product state keyed by product id. InitializeProducts creates the entries, and the
    // inventory query later fills in prices and owned purchases; in this class entries are only
    // added or replaced.
    private Map<String, PurchaseInfo> purchaseInfos = new HashMap<String, PurchaseInfo>();
    private String currentPurchaseId = null;

    private static String FortumoName = "Fortumo";


    // Request code for the SMS payment activity; onActivityResult handles this code itself instead
    // of passing it to the billing helper.
    static final int FORTUMO_REQUEST = 100003;

    /**
     * Fortumo credentials
     */
    public class FortumoCredentials {
        public String serviceId;
        public String serviceSecret;
    }

    /**
     * Mapping of purchase id to fortumo credentials
     */
    private static Map<String, FortumoCredentials> FortumoPIDMapping = new HashMap<String, FortumoCredentials>();

    // Product id of the latest SMS payment launch. Only one id is tracked, so onActivityResult
    // reports the result against whichever id was stored last.
    private String currentFortumoPurchaseId = null;

    private Map<String, String> pricesMap = new HashMap<String, String>();
    // Ids from the latest InitializeProducts call, in JSON order; the inventory query uses them to
    // look up prices.
    private List<String> purchaseIdsList = new ArrayList<String>();
    // Durable ids whose ownership passed server verification during the inventory query; Restore
    // reports them to native code.
    private List<String> restoredDurables = new ArrayList<String>();
    // Becomes true once an inventory query succeeds, without waiting for the verifications that
    // query starts.
    private boolean canMakePurchase = false;
    // False when the licence_key string resource is missing; then InitializeProducts does nothing
    // and Buy reports failure at once.
    private boolean shouldWork = true;
    private String fortumoUserId = "";

    // Native callbacks for billing results; a purchase failure that happens before the purchase is
    // known is reported with an empty id.
    private static native void nativeOnPurchaseSuccess(String purchaseId);

    private static native void nativeOnPurchaseFail(String purchaseId);

    private static native void nativeOnPurchaseRestored(String purchaseId);

    private static native void nativeAddUnfulfilledPurchase(String purchaseId);

    private static native void nativeOnPurchaseRestoreFail();

    // Native callbacks for SMS payments; when no payment response could be read, every string
    // detail is passed as "Unknown".
    private static native void nativeOnSMSPaymentSuccess(String purchaseId, int creditAmount, String countryCode, String price, String currency, String paymentId);

    private static native void nativeOnSMSPaymentFail(String purchaseId, String countryCode, String price, String currency, String paymentId);

    /**
     * Instantiates a new {@link StoreService}
     *
     * @param activity the {@link Activity}, which calls this service
     */
    public StoreService(Activity activity) {
        gameActivity = activity;
        // A resource id that is not positive means licence_key is missing, which turns off the
        // whole service; ServiceIsAvailable exposes this.
        if (DragonApplication.getInstance().getResourceId("licence_key", "string") <= 0) {
            shouldWork = false;
        }
    }

    /**
     * Initializes products from the passed in JSON
     *
     * @param jsonProducts string, contains products in json format
     */
    public void InitializeProducts(String jsonProducts) {
        if (shouldWork) {
            // Dispose of any earlier helper so that a repeated call starts a fresh setup.
            if (mHelper != null) mHelper.dispose();
            mHelper = new IabHelper(gameActivity, gameActivity.getString(
                DragonApplication.getInstance().getResourceId("licence_key", "string")));

            mHelper.enableDebugLogging(true);

            // Parse json and register the products
            try {
                // Cleared first so the inventory query asks only about this call's products.
                purchaseIdsList.clear();

                // Every element needs a string "id" and a boolean "isDurable". A missing field
                // throws and ends the loop, so the products before it stay registered, and setup
                // still starts below.
                JSONArray products = new JSONArray(jsonProducts);
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);

                    String purchaseId = product.getString("id");
                    purchaseIdsList.add(purchaseId);

                    PurchaseInfo purchaseInfo = new PurchaseInfo();
                    // Left empty until the inventory query fills it in, so GetPrice returns ""
                    // before then.
                    purchaseInfo.price = "";
                    purchaseInfo.isDurable = product.getBoolean("isDurable");

                    Log.d(TAG, "Getting " + (purchaseInfo.isDurable ? "durable " : "consumable ") + purchaseId + " info");

                    // A repeated id replaces the earlier entry but is added to purchaseIdsList
                    // twice.
                    purchaseInfos.put(purchaseId, purchaseInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Starting setup
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                // Runs asynchronously; mHelper is null here if onDestroy ran while setup was in
                // progress.
                public void onIabSetupFinished(IabResult result) {
                    // Setup failed, or we have been disposed of in the meantime
                    if (!result.isSuccess() || mHelper == null) {
                        Log.d(TAG, "Problem setting up in-app billing: " + result);
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // Passing true asks for product details as well, so the inventory returned to
                    // mGotInventoryListener carries prices for purchaseIdsList.
                    mHelper.queryInventoryAsync(true, purchaseIdsList, mGotInventoryListener);
                }
            });
        }
    }

    /**
     * Initialization the service with product service information
     *
     * @param serviceName Service name, currently only supports "Fortumo"
     * @param id          The product id
     * @param key         The key field within product service, currently only supports "ServiceId", "ServiceSecret"
     * @param value       The information for this key
     */
    void MapServicePurchase(String serviceName, String id, String key, String value) {
        // Only the Fortumo service name is recognised, ignoring case; calls with any other name
        // are dropped.
        if (serviceName.equalsIgnoreCase(FortumoName)) {
            FortumoCredentials credentials;
            // The map is static, so credentials outlive any single StoreService instance. Each
            // call sets one key, so a full pair takes one ServiceId call and one ServiceSecret
            // call.
            if (!FortumoPIDMapping.containsKey(id)) {
                FortumoPIDMapping.put(id, credentials = new FortumoCredentials());
            } else {
                credentials = FortumoPIDMapping.get(id);
            }

            // Key names are matched ignoring case; an unknown key still creates an empty entry for
            // the id if none existed.
            if (key.equalsIgnoreCase("serviceid")) {
                credentials.serviceId = value;
            } else if (key.equalsIgnoreCase("servicesecret")) {
                credentials.serviceSecret = value;
            }
        }
    }

    /**
     * Describes the fields of a purchase information. Each product has a purchase assigned with it (can be null).
     * The product can be durable or non-durable
     */
    class PurchaseInfo {
        public String price;
        public boolean isDurable;
        /**
         * Owned purchase taken from the inventory query, or null when the product isn't owned;
         * ReportFulfillment consumes this object.
         */
        public Purchase purchase;
    }

    // verifyPurchase calls this with true only when the server said OK and valid and its signature
    // checked out.
    interface IVerificationCallback {
        public void call(boolean success);
    }

    // Returns the lower-case hex MD5 of the string's bytes in the platform default charset, always
    // 32 characters long.
    public static final String md5(final String s) throws NoSuchAlgorithmException {
        final String MD5 = "MD5";
        // Create MD5 Hash
        MessageDigest digest = java.security.MessageDigest
            .getInstance(MD5);
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();

        // Create Hex String
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Masking makes the byte unsigned, e.g. byte -1 becomes 255 and gives "ff"; the
            // padding then turns a byte of 10 into "0a" instead of "a".
            String h = Integer.toHexString(0xFF & aMessageDigest);
            while (h.length() < 2)
                h = "0" + h;
            hexString.append(h);
        }
        return hexString.toString();

    }

    /**
     * Starts a purchase of an product with given id
     *
     * @param purchaseId the id of the product
     */
    public void Buy(String purchaseId) {
        // Without a licence key, failure is reported at once with the given id; otherwise the
        // result arrives later in mPurchaseFinishedListener.
        if (!shouldWork) {
            nativeOnPurchaseFail(purchaseId);
        } else {
            // Launching the purchase flow
            try {
                // The developer payload is empty. If the helper is missing or throws, the
                // exception is only printed and native code gets no callback.
                mHelper.launchPurchaseFlow(gameActivity, purchaseId, RC_REQUEST,
                    mPurchaseFinishedListener, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a purchase of an product with given id via Fortumo
     *
     * @param purchaseId  the id of the product
     * @param jsonOptions Options of the product, which will be used with Fortumo
     */
    void BuyVirtualCurrency(String purchaseId, String jsonOptions) {
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();

        // When no credentials are mapped for this id, or there is no activity, nothing happens and
        // no callback is made.
        FortumoCredentials credentials = FortumoPIDMapping.get(purchaseId);

        if (credentials != null) {
            if (gameActivity != null) {
                try {
                    // The "cuid" field is itself a JSON string. Its platform_type, udid and guid
                    // are joined in that order and MD5-hashed, and the hash becomes the product
                    // name sent with the payment.
                    JSONObject rootObject = new JSONObject(jsonOptions);
                    String cuid = rootObject.getString("cuid");
                    JSONObject cuidObject = new JSONObject(cuid);

                    String platform = cuidObject.getString("platform_type");
                    String udid = cuidObject.getString("udid");
                    String guid = cuidObject.getString("guid");

                    String cuidstring = platform + udid + guid;

                    cuidstring = md5(cuidstring);

                    // Stored before the launch so onActivityResult can report against this id; an
                    // error before this line reports against the previously stored id.
                    currentFortumoPurchaseId = purchaseId;

                    builder.setService(credentials.serviceId, credentials.serviceSecret);
                    builder.setProductName(cuidstring);
                    builder.setDisplayString("Gold");
                    builder.setType(0);

                    PaymentRequest fr = builder.build();

                    // The result returns through the activity's onActivityResult with
                    // FORTUMO_REQUEST, and the activity must forward it to this class.
                    gameActivity.startActivityForResult(fr.toIntent(gameActivity), FORTUMO_REQUEST);

                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse, hash or launch error reports failure with "Unknown" details.
                    nativeOnSMSPaymentFail(currentFortumoPurchaseId, "Unknown", "Unknown", "Unknown", "Unknown");
                }
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Fills in prices and owned purchases, then sends each owned item to the server for
        // verification.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // disposed of in the meantime, or error, bad request
            if (mHelper == null || result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Get product prices
            for (String productId : purchaseIdsList) {
                SkuDetails productDetails = inventory.getSkuDetails(productId);
                // Only products that were both registered here and known to the store get a price;
                // purchase is null for a product that isn't owned.
                if (productDetails != null && purchaseInfos.containsKey(productId)) {
                    PurchaseInfo purchaseInfo = purchaseInfos.get(productId);
                    purchaseInfo.price = productDetails.getPrice();
                    purchaseInfo.purchase = inventory.getPurchase(productId);

                    Log.d(TAG, productId + " has price: " + purchaseInfo.price);
                }
            }

            // check for items we own
            final List<String> ownedSkus = inventory.getAllOwnedSkus();
            // Each owned item is verified separately and asynchronously. A verified durable is
            // queued for Restore, and a verified consumable is reported to native code as
            // unfulfilled, which ReportFulfillment later consumes.
            for (String sku : ownedSkus) {
                final Purchase purchase = inventory.getPurchase(sku);
                Log.d(TAG, purchase.getSku() + " is owned");
                verifyPurchase(purchase, new IVerificationCallback() {
                    @Override
                    public void call(boolean success) {
                        Log.d(TAG, "Verification finished. Success: " + String.valueOf(success));
                        String sku = purchase.getSku();
                        if (success) {
                            // The lookup result is used without a null check, so every owned sku
                            // must have been registered by InitializeProducts.
                            boolean isDurable = purchaseInfos.get(sku).isDurable;
                            if (isDurable) {
                                Log.d(TAG, "Adding restored durable: " + sku);
                                restoredDurables.add(sku);
                            } else {
                                Log.d(TAG, "Adding unfulfilled purchase: " + sku);
                                nativeAddUnfulfilledPurchase(sku);
                            }
                        }
                    }
                });
            }

            // Set without waiting for the verifications started above, so early Restore calls can
            // miss items.
            canMakePurchase = true;

            Log.d(TAG, "Query inventory was successful.");
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                Log.d(TAG, "Error purchasing.");
                // The purchase may not be known here, so failure is reported with an empty id.
                nativeOnPurchaseFail("");
                // report purchase fail
                return;
            }

            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                nativeOnPurchaseFail("");
                // report purchase fail
                return;
            }

            if (!verifyDeveloperPayload(result, purchase)) {
                Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                nativeOnPurchaseFail("");
                return;
            }

            // Verify the purchase on the server and consume non-durables afterwards
            verifyPurchase(purchase, new IVerificationCallback() {
                @Override
                public void call(boolean success) {
                    // The native result follows the server verdict for this purchase.
                    if (success) {
                        nativeOnPurchaseSuccess(purchase.getSku());
                    } else {
                        nativeOnPurchaseFail(purchase.getSku());
                    }

                    // A non-durable is consumed whether or not verification passed, which makes it
                    // purchasable again.
                    boolean isDurable = purchaseInfos.get(purchase.getSku()).isDurable;
                    if (!isDurable) {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                }
            });
        }
    };

    // Consumption finished, only logged
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
        new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            }
        };

    /**
     * Returns true if the game can make purchases
     */
    public boolean CanMakePurchase() {
        return canMakePurchase;
    }

    /**
     * Gets the price of the purchase
     *
     * @param purchaseId the id of the purchase
     * @return On success returns the formatted price string
     * otherwise returns an empty string
     */
    public String GetPrice(String purchaseId) {
        String result = "";

        try {
            result = purchaseInfos.get(purchaseId).price;
            result = result.replace("\u00a0", " ");
        } catch (Exception e) {

        }
        return result;
    }


    /**
     * Verifies the developer payload of a purchase.
     */
    @SuppressWarnings("UnusedParameters")
    boolean verifyDeveloperPayload(IabResult result, Purchase p) {
        return true;
    }


    /**
     * Checks whether the phone is connected to Internet
     *
     * @return true if phone is connected, otherwise false
     */
    public boolean GotInternetConnection() {
        ConnectivityManager cm =
            (ConnectivityManager) gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection; a network that is still connecting also
        // counts as connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
            (activeNetwork.isConnectedOrConnecting());

        return isConnected;
    }

    /**
     * Verifies the purchase on server
     *
     * @param purchase the purchase
     * @param callback the callback, which called when verification is done
     */
    void verifyPurchase(Purchase purchase, final IVerificationCallback callback) {
        // When offline, the callback gets false at once on the calling thread, without contacting
        // the server.
        if (!GotInternetConnection()) {
            callback.call(false);
            return;
        }

        JSONObject postJSON = new JSONObject();
        // A fresh GUID for each request. The reply's signature must cover this GUID followed by
        // the body, which ties the reply to this request.
        final String requestGuid = UUID.randomUUID().toString();

        try {
            // Create JSON to post to server
            postJSON.put("requestGuid", requestGuid);
            postJSON.put("platform", "Android");
            postJSON.put("signature", purchase.getSignature());
            postJSON.put("bundleId", gameActivity.getPackageName());
            // The purchase's original JSON is sent Base64-encoded without line breaks, together
            // with its store signature.
            postJSON.put("responseData", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP));
        } catch (JSONException e) {
            // This failure is only printed; the request is still sent with the fields already
            // added.
            e.printStackTrace();
        }

        try {
            // The URL comes from the inapp_validation_service string resource. If it is missing,
            // the exception lands in the outer catch, which reports failure.
            String url = DragonApplication.getInstance().getString(DragonApplication.getInstance().getResourceId("inapp_validation_service", "string"));
            Log.d(TAG, "Verifying " + purchase.getSku() + " with service: " + url);

            HttpPost httpPost = new HttpPost(url);
            String json = postJSON.toString();
            Log.d(TAG, "Posting request to verification server: " + json);
            httpPost.setEntity(new StringEntity(json));
            httpPost.setHeader("Content-Type", "application/json");

            final HttpPostTask httpPostTask = new HttpPostTask();
            // The GUID passed here comes back as guid, and the signature check below uses that
            // value.
            httpPostTask.setCallback(requestGuid, new HttpPostTask.ICallback() {
                @Override
                public void call(String result, Header[] headers, String guid) {
                    try {
                        Log.d(TAG, "Verification server response: " + result);
                        JSONObject jsonResponse = new JSONObject(result);
                        // The reply is valid only when status is exactly "OK" and isValid is true;
                        // a missing field or a body that isn't JSON throws JSONException and fails
                        // the verification.
                        boolean resultIsValid = jsonResponse.getString("status").equals("OK") &&
                            jsonResponse.getBoolean("isValid");

                        String signature = null;
                        // Takes the first X-Response-Signature header, matching its name
                        // case-sensitively.
                        for (Header header : headers) {
                            if (header.getName().equals("X-Response-Signature")) {
                                signature = header.getValue();
                                break;
                            }
                        }

                        boolean signatureVerified = false;

                        // With no signature header, or an empty one, the reply is rejected
                        // whatever its body says.
                        if (signature != null && !signature.isEmpty()) {
                            try {
                                // The verifying key comes from an X.509 certificate in the pv_rsa
                                // raw resource; any failure in loading it or in checking the
                                // signature rejects the reply.
                                int pvrsaId = DragonApplication.getInstance().getResourceId("pv_rsa", "raw");
                                InputStream inputStream = gameActivity.getResources().openRawResource(pvrsaId);
                                CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
                                Certificate certificate = certificateFactory.generateCertificate(inputStream);
                                PublicKey pubKey = certificate.getPublicKey();

                                Log.i(TAG, "Public Key Info: ");
                                Log.i(TAG, pubKey.getAlgorithm());
                                Log.i(TAG, pubKey.toString());

                                Signature sig = Signature.getInstance("SHA1withRSA");
                                sig.initVerify(pubKey);

                                // The signed message is the GUID followed directly by the body,
                                // e.g. guid "abc" and body "{..}" give "abc{..}". It is encoded in
                                // the default charset and checked against the Base64-decoded
                                // header value.
                                String msg = guid + result;
                                Log.i(TAG, "Verifying " + msg);
                                Log.i(TAG, "With signature " + signature);

                                sig.update(msg.getBytes());
                                signatureVerified = sig.verify(Base64.decode(signature, Base64.DEFAULT));

                                Log.i(TAG, "Finished signature verification");
                            } catch (Exception e) {
                                Log.d(TAG, "Failed to load IAPV key: " + e.getMessage());
                                e.printStackTrace();
                                resultIsValid = false;
                            }
                        } else {
                            resultIsValid = false;
                        }

                        Log.d(TAG, "Finished verification with response: " + result + ", result: " + resultIsValid + ", signatureVerified: " + signatureVerified);
                        // Verification succeeds only when both the server verdict and the
                        // signature pass.
                        callback.call(resultIsValid && signatureVerified);
                    } catch (JSONException e) {
                        Log.d(TAG, "Failed purchase verification: " + e.getMessage());
                        e.printStackTrace();
                        callback.call(false);
                    }
                }
            });
            httpPostTask.execute(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
            // Errors while building or starting the request also end with a failed verification.
            callback.call(false);
        }
    }

    /**
     * Invokes when activity is being destroyed
     */
    public void onDestroy() {
        Log.d(TAG, "Destroying purchase helper.");
        // Setting the helper to null lets pending setup, inventory and purchase listeners detect
        // disposal and stop.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Invokes when {@link Activity}'s onActivityResult method is invoked
     *
     * @param requestCode request code, which is passed in {@link Activity}'s onActivityResult method
     * @param resultCode  result code, which is passed in {@link Activity}'s onActivityResult method
     * @param data        Result {@link Intent}, which is passed in {@link Activity}'s onActivityResult method
     * @return true if {@link Activity#onActivityResult(int, int, Intent)} has been handled
     * false otherwise
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // SMS payment results are handled here; every other request code goes to the billing
        // helper.
        if (requestCode == FORTUMO_REQUEST) {
            // With no data, nothing is reported and false is returned.
            if (data == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                try {
                    PaymentResponse pr = new PaymentResponse(data);

                    // The credit amount must parse as an integer; otherwise the catch below
                    // reports failure.
                    int credit = Integer.parseInt(pr.getCreditAmount());
                    String price = pr.getPriceAmount();
                    String currency = pr.getPriceCurrency();
                    String paymentId = pr.getPaymentCode();
                    // The country code isn't read from the response; it is always reported as
                    // "Unknown".
                    String countryIso = "Unknown";
                    // Only the billed and failed statuses marked in the case comments are
                    // reported; any other status reports nothing but still returns true.
                    switch (pr.getBillingStatus()) {
                        case 2: // billed
                            Log.d(TAG, "Forumo purchase successful: pid = " + currentFortumoPurchaseId + ", amount = " + credit + ", countryCode = " + countryIso +
                                ", price = " + price + ", currency = " + currency +
                                ", paymentId = " + paymentId);
                            nativeOnSMSPaymentSuccess(currentFortumoPurchaseId, credit, countryIso, price, currency, paymentId);
                            break;
                        case 3: // failed
                            Log.d(TAG, "Forumo purchase failed: pid = " + currentFortumoPurchaseId +
                                ", countryCode = " + countryIso + ", price = " + price + ", currency = " + currency +
                                ", paymentId = " + paymentId);
                            nativeOnSMSPaymentFail(currentFortumoPurchaseId, countryIso, price, currency, paymentId);
                            break;
                        default:
                            break;
                    }

                    return true;
                } catch (Exception ex) {
                    nativeOnSMSPaymentFail(currentFortumoPurchaseId, "Unknown", "Unknown", "Unknown", "Unknown");
                    return false;
                }
            } else {
                // A result other than RESULT_OK, such as a cancel, reports failure with "Unknown"
                // details.
                nativeOnSMSPaymentFail(currentFortumoPurchaseId, "Unknown", "Unknown", "Unknown", "Unknown");
                return false;
            }
        } else {
            // If the helper was never created or has been destroyed, the result is left unhandled.
            if (mHelper == null) {
                return false;
            }
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper
                return false;
            }
            else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
                return true;
            }
        }
    }

    /**
     * Invokes to report fulfillment
     *
     * @param purchaseId the id of purchase, which is fulfilled
     */
    public void ReportFulfillment(String purchaseId) {
        // Ids without an entry are ignored. Otherwise the purchase cached by the inventory query
        // is consumed, and the consume call is started on the UI thread.
        final PurchaseInfo pi = purchaseInfos.get(purchaseId);
        if (pi != null) {
            gameActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mHelper.consumeAsync(pi.purchase, mConsumeFinishedListener);
                }
            });
        }
    }

    /**
     * Restores purchases
     */
    public void Restore() {
        // Reports each durable verified during the inventory query. With none, a single
        // restore-fail callback is sent instead, and that also happens if the verifications
        // haven't finished yet.
        if (restoredDurables.isEmpty()) {
            nativeOnPurchaseRestoreFail();
        } else {
            for (String purchaseId : restoredDurables) {
                nativeOnPurchaseRestored(purchaseId);
            }
        }
    }

    /**
     * <p>Returns service availability</p>
     *
     * @return true if this service is available, otherwise false
     */
    public boolean ServiceIsAvailable() {
        return shouldWork;
    }
}
