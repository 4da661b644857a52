/*
 * Parses one product's listing from the billing service's JSON into four strings; Inventory files
 * each instance under its product id.
 */
package com.callanor.harvest.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String price;

    /**
     * getString throws JSONException when a key is missing, so a listing without any of the four
     * keys yields no object at all.
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        title = object.getString("title");
        description = object.getString("description");
        price = object.getString("price");
    }

    /**
     * Package-private: inside util, Inventory reads the id as its map key.
     */
    String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Formatted in the buyer's currency, such as "$1.99".
     */
    public String getPrice() {
        return price;
    }
}
