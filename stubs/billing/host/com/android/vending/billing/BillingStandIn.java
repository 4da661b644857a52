/*
 * Stand-in (stubs/billing): Google Play's in-app billing service, in the tests' host. It sells a
 * small catalogue, the app's two products, and answers unpaid: nothing is owned and a purchase
 * does not complete, unless a test's own call says otherwise (setOwned, allowPurchases). It holds
 * no signing key: its purchases carry an empty signature, which never verifies. install()
 * hands it to Robolectric the way a device provides Play's service to bindService; the purchase
 * screen that its buy intents open is played by purchaseScreenResult().
 */
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.callanor.harvest.util.IabHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class BillingStandIn extends IInAppBillingService.Stub {
    private static final String[][] CATALOGUE = {
            {"com.callanor.harvest.remove_ads", "Remove ads", "No more ads in the app.", "$0.99"},
            {"com.callanor.harvest.widget_thermostat_1x1", "Thermostat widget", "A thermostat on the home screen.", "$1.99"},
    };

    private final Application app;
    private final Set<String> owned = new HashSet<>();
    private boolean purchasesComplete = false;
    private String purchasing;

    private BillingStandIn(Application app) {
        this.app = app;
    }

    public static BillingStandIn install(Application app) {
        BillingStandIn service = new BillingStandIn(app);
        Intent bind = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, "InAppBillingService"), service);
        return service;
    }

    /**
     * A test's own call: the product is owned already.
     */
    public void setOwned(String sku) {
        owned.add(sku);
    }

    /**
     * A test's own call: purchases go through.
     */
    public void allowPurchases() {
        purchasesComplete = true;
    }

    /**
     * Play's purchase screen for the buy intent last handed out: the result it returns, RESULT_OK
     * with the purchase, or with an error when the payment doesn't go through.
     */
    public Intent purchaseScreenResult() throws JSONException {
        Intent result = new Intent();
        if (!purchasesComplete) {
            return result.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ERROR);
        }
        owned.add(purchasing);
        return result.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchase(purchasing))
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && IabHelper.ITEM_TYPE_INAPP.equals(type) ? IabHelper.BILLING_RESPONSE_RESULT_OK
                : IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList(IabHelper.GET_SKU_DETAILS_ITEM_LIST)) {
            for (String[] product : CATALOGUE) {
                if (product[0].equals(sku)) {
                    details.add("{\"productId\": \"" + sku + "\", \"type\": \"inapp\", \"title\": \"" + product[1]
                            + "\", \"description\": \"" + product[2] + "\", \"price\": \"" + product[3] + "\"}");
                }
            }
        }
        Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(IabHelper.RESPONSE_GET_SKU_DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(sku)) {
                purchasing = sku;
                Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
                answer.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(app, 0,
                        new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        }
        return answer(IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : owned) {
            try {
                purchases.add(purchase(sku));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            signatures.add("");
        }
        Bundle answer = answer(IabHelper.BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, purchases);
        answer.putStringArrayList(IabHelper.RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return answer;
    }

    private String purchase(String sku) throws JSONException {
        return new JSONObject().put("packageName", app.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).toString();
    }

    private static Bundle answer(int response) {
        Bundle bundle = new Bundle();
        bundle.putInt(IabHelper.RESPONSE_CODE, response);
        return bundle;
    }
}
