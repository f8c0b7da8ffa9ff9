// Stand-in for OpenIAB's SkuDetails: a product as the store describes it, read from its JSON.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String json;
    private final String sku;
    private final String title;
    private final String description;
    private final String price;

    /**
     * There is no item type here, unlike OpenIAB's SkuDetails, which records in-app or
     * subscription.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        title = o.optString("title");
        description = o.optString("description");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getJson() {
        return json;
    }
}
