/*
 * Shows the in-app store. On creation it starts an IabHelper billing connection; once setup
 * reports back, it queries the inventory for InAppBillingTracker's product ids on a background
 * task behind a blocking progress dialog. The result first refreshes each product's owned or
 * unowned flag in shared preferences, then fills a ListView with one row per product id in list
 * order, showing the price or an already-purchased label. Tapping a row starts the purchase flow,
 * whose listener marks the product owned and redraws the list. The connection is disposed in
 * onDestroy.
 */
package com.callanor.harvest;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.callanor.harvest.data.InAppBillingTracker;
import com.callanor.harvest.util.IabException;
import com.callanor.harvest.util.IabHelper;
import com.callanor.harvest.util.IabResult;
import com.callanor.harvest.util.Inventory;
import com.callanor.harvest.util.Purchase;
import com.callanor.harvest.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class StoreActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private IabHelper iabHelper;
    /**
     * These row-map keys are bound, in matching order, to the row layout's views by the fromList
     * array in queryForPurchases.
     */
    private static final String KEY_TITLE = "listview_title";
    private static final String KEY_DESCRIPTION = "listview_description";
    private static final String KEY_PRICE = "listview_price";
    private static final String KEY_IMAGE = "listview_image";
    /**
     * Row data for the list, one map per product id at the same index as in
     * InAppBillingTracker.getProductIds(); rebuilt on each inventory query.
     */
    List<HashMap<String, String>> productListForListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        createInAppBillingConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyInAppBillingConnection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (requestCode == 10001) {
            // 10001 is the request code passed to launchPurchaseFlow. Only results for that
            // request go to the helper, which then calls the purchase listener.
            Timber.d("onActivityResult() being handled by the IabHelper");
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets up the In-app Billing Helper and initiates the connection to the Google Play services.
     */
    public void createInAppBillingConnection() {
        iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A setup failure is only logged; queryForPurchases is called in both cases.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Timber.e("Problem setting up In-app Billing: %s", result);
                }
                queryForPurchases();
            }
        });
    }

    /**
     * Stops the In-app Billing Helper and ends the connection with the Google Play services.
     */
    public void destroyInAppBillingConnection() {
        // dispose can throw while an asynchronous billing operation is still running. The
        // exception is logged and the field is nulled anyway, so later calls see no helper.
        try {
            if (iabHelper != null) {
                iabHelper.dispose();
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            Timber.e(e, "Failed to dispose of the in-app-billing connection!");
        }
        iabHelper = null;
    }

    private void queryForPurchases() {
        // Not cancelable, so the user waits until onPostExecute dismisses it, whether the query
        // succeeded or not.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.please_wait_generic));
        progress.show();
        new AsyncTask<Void, Void, Inventory>() {
            @Override
            protected Inventory doInBackground(Void... params) {
                List<String> productIdsList = InAppBillingTracker.getProductIds();
                try {
                    // true asks for product details as well as purchases; the list needs the
                    // details for title, description and price.
                    return iabHelper.queryInventory(true, productIdsList, null);
                } catch (IabException e) {
                    Timber.e(e, "Error querying for purchases");
                }
                // Null tells onPostExecute the query failed, which shows the unknown-error toast.
                return null;
            }

            @Override
            protected void onPostExecute(Inventory inventory) {
                progress.dismiss();
                if (inventory == null) {
                    Timber.e("Store inventory was null");
                    Toast.makeText(StoreActivity.this,
                            StoreActivity.this.getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Must run before the rows are built, because getPriceString reads the
                    // ownership flags this writes.
                    updateSharedPrefsOwnership(inventory);

                    productListForListView = new ArrayList<>();
                    List<String> productIdsList = InAppBillingTracker.getProductIds();
                    for (int i = 0; i < productIdsList.size(); i++) {
                        final String productId = productIdsList.get(i);
                        HashMap<String, String> tempElement = new HashMap<>();
                        SkuDetails skuDetails = inventory.getSkuDetails(productId);
                        // A product without details still gets an empty map, which keeps row
                        // positions aligned with the product id indexes used by the click handler.
                        if (skuDetails != null) {
                            tempElement.put(KEY_TITLE, skuDetails.getTitle());
                            tempElement.put(KEY_DESCRIPTION, skuDetails.getDescription());
                            tempElement.put(KEY_PRICE, getPriceString(productId, skuDetails));
                            tempElement.put(KEY_IMAGE, getImagePath(productId));
                        }
                        productListForListView.add(tempElement);
                    }

                    String[] fromList = {KEY_IMAGE, KEY_TITLE, KEY_DESCRIPTION, KEY_PRICE};

                    // fromList and the id array pair up by position: image, title, description,
                    // price. SimpleAdapter treats the image value, a drawable id as text, as an
                    // image resource.
                    final SimpleAdapter adapter = new SimpleAdapter(StoreActivity.this.getBaseContext(),
                            productListForListView, R.layout.store_listview_definition, fromList,
                            new int[]{R.id.listview_image, R.id.listview_item_title,
                                    R.id.listview_item_description, R.id.listview_item_price});

                    final ListView androidListView = findViewById(R.id.store_listview_parent);
                    if (androidListView != null) {
                        androidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    final int position, final long id) {
                                // For SimpleAdapter the row id equals its position, so it indexes
                                // straight into the product id list; the second row maps to
                                // getProductIds().get(1).
                                final String productId = InAppBillingTracker.getProductIds().get((int) id);
                                IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new
                                        IabHelper.OnIabPurchaseFinishedListener() {
                                            @Override
                                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                                // A failed or cancelled purchase is only logged, and
                                                // the row keeps its price.
                                                if (result.isFailure()) {
                                                    Timber.e("Error purchasing: %s", result);
                                                    return;
                                                }
                                                String sku = purchase.getSku();
                                                // The purchase is recorded only if it is for the
                                                // tapped product.
                                                if (sku.equals(productId)) {
                                                    Timber.d("%s purchased successfully!", productId);
                                                    InAppBillingTracker.setSkuStatusSharedPrefs(StoreActivity.this, sku,
                                                            InAppBillingTracker.OwnershipStatus.OWNED);
                                                    markProductIdAsPurchasedInListView((int) id);
                                                    // Setting the adapter again makes the list redraw
                                                    // with the changed price text.
                                                    androidListView.setAdapter(adapter);
                                                } else {
                                                    Timber.e("Failed to purchase %s", sku);
                                                }
                                            }
                                        };
                                // Opens the purchase screen with request code 10001 and an empty
                                // payload; the outcome arrives through onActivityResult and then
                                // the listener above. If another billing operation is still
                                // running, the tap is only logged.
                                try {
                                    // launch purchase flow.  We will be notified of completion via
                                    // the onActivityResult() and onIabPurchaseFinished() methods
                                    iabHelper.launchPurchaseFlow(StoreActivity.this, productId,
                                            10001,
                                            purchaseFinishedListener, "");
                                } catch (IabHelper.IabAsyncInProgressException ex) {
                                    Timber.e("Error purchasing the widget");
                                }
                            }
                        });
                        androidListView.setAdapter(adapter);
                    }
                }
            }
        }.execute();
    }

    /**
     * Update the product from its default listed price to "already purchased"
     *
     * @param position The offset of the product from the listview
     */
    private void markProductIdAsPurchasedInListView(int position) {
        // Changes the map in place, so the set call stores the same object back; the caller must
        // reset the adapter for the list to show the change.
        HashMap<String, String> tempElement = productListForListView.get(position);
        tempElement.put(KEY_PRICE, getString(R.string.already_purchased));
        productListForListView.set(position, tempElement);
    }

    private String getImagePath(String productId) {
        // An id not in the product list yields an empty string, so the row gets no image resource
        // id.
        if (!InAppBillingTracker.getProductIds().contains(productId)) {
            Timber.e("Did not find the productId: %s", productId);
            return "";
        }

        // Returns the drawable resource id as text because SimpleAdapter rows hold only strings.
        switch (productId) {
            case "com.callanor.harvest.remove_ads":
                return Integer.toString(R.drawable.no_ads_icon);
            case "com.callanor.harvest.widget_thermostat_1x1":
                return Integer.toString(R.drawable.widget_store_icon);
            default:
                Timber.e("Unrecognized product id: %s", productId);
                return "";
        }
    }

    private String getPriceString(String productId, SkuDetails details) {
        // Reads the flag written by updateSharedPrefsOwnership or a finished purchase; only OWNED
        // replaces the store price with the already-purchased label.
        InAppBillingTracker.OwnershipStatus status = InAppBillingTracker.getSkuStatusSharedPrefs(this, productId);
        if (InAppBillingTracker.OwnershipStatus.OWNED.equals(status)) {
            return getString(R.string.already_purchased);
        } else {
            return details.getPrice();
        }
    }

    /**
     * Updates all of the shared preferences needed to determine what a user owns
     */
    private void updateSharedPrefsOwnership(Inventory inventory) {
        List<String> productIds = InAppBillingTracker.getProductIds();
        for (int i = 0; i < productIds.size(); i++) {
            String productId = productIds.get(i);

            // Every listed product is written on each query, so a product missing from the
            // inventory is set back to UNOWNED.
            if (inventory.hasPurchase(productId)) {
                InAppBillingTracker.setSkuStatusSharedPrefs(this, productId,
                        InAppBillingTracker.OwnershipStatus.OWNED);
                Timber.v("%s is owned", productId);
            } else {
                InAppBillingTracker.setSkuStatusSharedPrefs(this, productId,
                        InAppBillingTracker.OwnershipStatus.UNOWNED);
                Timber.v("%s is not owned", productId);
            }
        }
    }
}
