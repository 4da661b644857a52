package com.callanor.harvest;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.callanor.harvest.data.InAppBillingTracker;
import com.callanor.harvest.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.callanor.harvest.data.InAppBillingTracker.OwnershipStatus.UNOWNED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store, against the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Rows come in the order Remove ads, then the widget, so position 1 in buy() and price() is
     * this product.
     */
    static final String WIDGET = "com.callanor.harvest.widget_thermostat_1x1";
    private static final String REMOVE_ADS = "com.callanor.harvest.remove_ads";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BillingStandIn billing = BillingStandIn.install(app);
    private StoreActivity store;
    private ListView list;

    @Test
    public void bothProductsAreListedAndAnUnsignedOwnedPurchaseIsNotOwned() throws Exception {
        billing.setOwned(WIDGET);
        open();
        assertEquals("[Remove ads | No more ads in the app. | $0.99, "
                + "Thermostat widget | A thermostat on the home screen. | $1.99]", rows());
        assertEquals(UNOWNED, InAppBillingTracker.getSkuStatusSharedPrefs(app, REMOVE_ADS));
        assertEquals(UNOWNED, InAppBillingTracker.getSkuStatusSharedPrefs(app, WIDGET));
    }

    @Test
    public void neitherAnUnpaidNorACompletedUnverifiedPurchaseMarksTheProduct() throws Exception {
        open();
        // The first attempt comes before allowPurchases, the unpaid case; the second, after it, is
        // the completed but unverified one.
        buy(1);
        assertEquals(UNOWNED, InAppBillingTracker.getSkuStatusSharedPrefs(app, WIDGET));
        billing.allowPurchases();
        buy(1);
        assertEquals(UNOWNED, InAppBillingTracker.getSkuStatusSharedPrefs(app, WIDGET));
        // The row keeps showing the price after both attempts.
        assertEquals("$1.99", price(1));
    }

    @Test
    public void withoutTheBillingServiceTheStoreToastsTheUnknownError() throws Exception {
        // Robolectric then refuses to bind that action, so the helper cannot reach a billing
        // service; waitFor runs the looper until exactly one toast has been shown.
        shadowOf(app).declareActionUnbindable(IabHelper.BILLING_SERVICE_ACTION);
        store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        StandIns.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }

    private void open() throws Exception {
        store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        list = (ListView) store.findViewById(R.id.store_listview_parent);
        StandIns.waitFor(() -> list.getAdapter() != null);
    }

    /**
     * Taps the product and plays Play's purchase screen.
     */
    private void buy(int position) throws Exception {
        shadowOf(list).performItemClick(position);
        ShadowActivity.IntentSenderRequest request = shadowOf(store).getLastIntentSenderRequest();
        shadowOf(store).callOnActivityResult(request.requestCode, Activity.RESULT_OK, billing.purchaseScreenResult());
    }

    private String price(int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.listview_item_price)).getText().toString();
    }

    private String rows() {
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The separator is written only before rows after the first, giving the form [a, b].
            rows.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.listview_item_title)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.listview_item_description)).getText())
                    .append(" | ").append(price(i));
        }
        return rows.append("]").toString();
    }
}
