/*
 * Stand-in (stubs/billing): Google Play's in-app billing service (API version 3) as the app binds
 * to it, with only the calls that IabHelper makes. Play's own interface can't be had here; this one
 * works in-process: Stub.asInterface accepts only a binder of this process, such as the stand-in
 * service that a run or test hands to Robolectric (stubs/billing/host).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds the product ids under "ITEM_ID_LIST"; the answer, their details as JSON
     * under "DETAILS_LIST", with "RESPONSE_CODE".
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * The answer holds the PendingIntent of Play's purchase screen under "BUY_INTENT", with
     * "RESPONSE_CODE".
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The answer holds the owned purchases as JSON under "INAPP_PURCHASE_DATA_LIST" and their
     * signatures under "INAPP_DATA_SIGNATURE_LIST", with "RESPONSE_CODE".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
