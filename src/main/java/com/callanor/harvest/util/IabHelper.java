/*
 * Wraps the billing service binder. startSetup binds and sets service once connected;
 * queryInventory and launchPurchaseFlow need service set, and otherwise report billing
 * unavailable. launchPurchaseFlow remembers the request code and listener and sets
 * asyncInProgress. handleActivityResult matches the result against these and clears them. While
 * that flag is set, both a second purchase and dispose are refused with
 * IabAsyncInProgressException.
 */
package com.callanor.harvest.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds to it, queries the
 * inventory and runs the purchase flow, whose result comes back through the activity's
 * onActivityResult and {@link #handleActivityResult}. Each purchase must carry Play's signature,
 * which is verified against the app's public key.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // IabHelper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative, which keeps them apart from the service codes listed
     * above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    // Keys of the billing service's bundles and intents
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * How the billing service is reached on a device.
     */
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    /**
     * Sent with every service call, including the isBillingSupported check.
     */
    private static final int API_VERSION = 3;
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * The purchase signature is checked as SHA-1 with RSA.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private final Context context;
    private final String base64PublicKey;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Set to true only once the purchase screen is launched, and cleared by handleActivityResult
     * or by a failed launch.
     */
    private boolean asyncInProgress = false;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey the app's licence key, an X.509 RSA public key in Base64
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Uses the application context, so a helper that binds a service doesn't keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service; the listener hears whether in-app billing is supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // If asInterface gives null, this counts as billing unavailable.
                    response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The listener gets the service's code as is, where 0 means in-app billing is
                // supported.
                listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, later queries and purchases report billing unavailable.
                service = null;
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        // The explicit package restricts the bind to Play's service, and bindService requires an
        // explicit intent on Android 5.0 and later.
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // With no binding there is nothing to unbind, so dispose skips unbindService.
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Unbinds from the billing service. Not while a purchase is under way.
     */
    public void dispose() throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose while a purchase is in progress");
        }
        if (serviceConnection != null) {
            // Unbinds only if startSetup's bind succeeded.
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * The owned purchases whose signatures verify and, when querySkuDetails is set, the details of
     * moreItemSkus. Blocks: not on the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        // Before setup has connected, or after dispose.
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
        }
        Inventory inventory = new Inventory();
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            // A non-OK code becomes an IabException carrying that code.
            checkResponse(owned, "Error getting the purchases");
            List<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Purchases and signatures are parallel lists matched by index, and a purchase without
            // a verifying signature at its index is dropped. Example: with two purchases and one
            // signature, the second purchase is always dropped.
            for (int i = 0; i < purchases.size(); i++) {
                if (signatures != null && i < signatures.size() && verifyPurchase(purchases.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(purchases.get(i)));
                } else {
                    Timber.w("Purchase signature verification failed: left out of the inventory");
                }
            }

            if (querySkuDetails && moreItemSkus != null) {
                Bundle query = new Bundle();
                // Copied into a new list because putStringArrayList takes an ArrayList.
                query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(moreItemSkus));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                checkResponse(details, "Error getting the product details");
                for (String skuDetails : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    inventory.addSkuDetails(new SkuDetails(skuDetails));
                }
            }
        } catch (RemoteException e) {
            // Service and parsing failures become IabExceptions with the helper's own codes.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Unreadable answer while querying the inventory");
        }
        return inventory;
    }

    /**
     * Opens Play's purchase screen for the product. Its result must be handed to
     * {@link #handleActivityResult}, which tells the listener; a purchase that can't start tells
     * it at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Another purchase is in progress");
        }
        IabResult failure;
        try {
            if (service == null) {
                failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
            } else {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                        ITEM_TYPE_INAPP, extraData);
                // A bundle without a response code counts as success.
                int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    // The state is set before the screen opens so that handleActivityResult can
                    // recognise the result.
                    this.requestCode = requestCode;
                    purchaseListener = listener;
                    asyncInProgress = true;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // From here on, the listener hears through handleActivityResult.
                    return;
                }
                failure = new IabResult(response, "Unable to buy " + sku);
            }
        } catch (IntentSender.SendIntentException e) {
            // Undoes the state set just before the failed launch, so later purchases and dispose
            // aren't blocked.
            asyncInProgress = false;
            purchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to open the purchase screen");
        } catch (RemoteException e) {
            // getBuyIntent failed before any state was set, so there is nothing to undo.
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase");
        }
        Timber.e("Purchase not started: %s", failure);
        // Every failed start reaches the listener from within this call, with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result. False when it isn't the result of this helper's purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no purchase is waiting, are left to
        // the caller.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so the listener can start another purchase or call
        // dispose.
        purchaseListener = null;
        asyncInProgress = false;

        // Missing data becomes a bad response; data that lacks a code counts as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        IabResult result;
        // Only this path yields a purchase. Example: RESULT_OK with code 0 but a signature that
        // fails gives VERIFICATION_FAILED and a null purchase.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            try {
                if (verifyPurchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE))) {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase data");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled");
        } else {
            // Any other outcome carries the service's own code.
            result = new IabResult(response, "Problem purchasing the item");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Whether Play signed the purchase data with the key that pairs with the app's public key. An
     * empty or undecodable key or signature verifies nothing.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The signature covers the purchase JSON string exactly as it was received.
            verifier.update(purchaseData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static void checkResponse(Bundle bundle, String message) throws IabException {
        // A missing code counts as OK, the same as in launchPurchaseFlow.
        int response = bundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * purchase is null unless the result is a success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Thrown by launchPurchaseFlow and dispose while a purchase is still waiting for its result.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
