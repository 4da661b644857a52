/*
 * Keeps each product's ownership in a private SharedPreferences file, storing the enum's name
 * under the product id as key, and lists the two product ids.
 */
package com.callanor.harvest.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The in-app products and what is known of their ownership. Nothing stored reads as UNOWNED.
 */
public final class InAppBillingTracker {
    private static final String SHARED_PREFS_IN_APP_BILLING = "com.callanor.harvest.IN_APP_BILLING";

    public enum OwnershipStatus {
        OWNED,
        UNOWNED
    }

    private InAppBillingTracker() {}

    public static List<String> getProductIds() {
        return Arrays.asList("com.callanor.harvest.remove_ads", "com.callanor.harvest.widget_thermostat_1x1");
    }

    public static OwnershipStatus getSkuStatusSharedPrefs(Context context, String sku) {
        // valueOf throws IllegalArgumentException if a stored string is not one of the enum's
        // names.
        return OwnershipStatus.valueOf(getPrefs(context).getString(sku, OwnershipStatus.UNOWNED.name()));
    }

    public static void setSkuStatusSharedPrefs(Context context, String sku, OwnershipStatus status) {
        getPrefs(context).edit().putString(sku, status.name()).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_IN_APP_BILLING, Context.MODE_PRIVATE);
    }
}
