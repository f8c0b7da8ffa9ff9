// Stand-in for OpenIAB's OpenIabHelper and the app store behind it. The store sells what
// catalogue.json beside this file lists, and takes no payments: every purchase answers unpaid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIabHelper {

    public static final String NAME_GOOGLE = "com.google.play";
    public static final String NAME_AMAZON = "com.amazon.apps";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Options options;
    private String connectedAppstoreName = null;

    /**
     * The context is ignored here, whereas OpenIAB keeps it to reach the stores on the device.
     */
    public OpenIabHelper(Context context, Options options) {
        this.options = options;
    }

    public static List<String> getAllStoreSkus(String appstoreName) {
        return SkuManager.getInstance().getAllStoreSkus(appstoreName);
    }

    /**
     * No store on the device is probed: the first name given to addAvailableStoreNames counts as
     * connected.
     */
    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        final IabResult result;
        if (options.availableStoreNames.isEmpty()) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No available store");
        } else {
            connectedAppstoreName = options.availableStoreNames.get(0);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Connected to " + connectedAppstoreName);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public String getConnectedAppstoreName() {
        return connectedAppstoreName;
    }

    /**
     * querySkuDetails is ignored, no purchases are ever listed, and SKUs are looked up in the
     * catalogue as given, without the store mapping of SkuManager; the catalogue is read on the
     * calling thread and only the listener is posted.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        IabResult result;
        Inventory inventory = null;
        try {
            Map<String, SkuDetails> catalogue = readCatalogue();
            inventory = new Inventory();
            for (String sku : moreSkus) {
                if (catalogue.containsKey(sku)) {
                    inventory.addSkuDetails(catalogue.get(sku));
                }
            }
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
        } catch (IOException | JSONException e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Catalogue unreadable: " + e.getMessage());
        }
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, finalInventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "No payment was taken for " + sku + ": this store takes no payments.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Always false, because no purchase screen is ever started for a result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static Map<String, SkuDetails> readCatalogue() throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = OpenIabHelper.class.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                throw new IOException("catalogue.json is missing");
            }
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                bytes.write(buf, 0, len);
            }
        }
        JSONArray products = new JSONArray(bytes.toString("UTF-8"));
        Map<String, SkuDetails> catalogue = new HashMap<String, SkuDetails>();
        for (int i = 0; i < products.length(); i++) {
            SkuDetails details = new SkuDetails(products.getJSONObject(i).toString());
            catalogue.put(details.getSku(), details);
        }
        return catalogue;
    }

    public static class Options {
        private final List<String> availableStoreNames;

        private Options(List<String> availableStoreNames) {
            this.availableStoreNames = availableStoreNames;
        }

        public static class Builder {
            private int storeSearchStrategy;
            private int verifyMode;
            private final Map<String, String> storeKeys = new HashMap<String, String>();
            private final List<String> availableStoreNames = new ArrayList<String>();

            public Builder setStoreSearchStrategy(int storeSearchStrategy) {
                this.storeSearchStrategy = storeSearchStrategy;
                return this;
            }

            public Builder setVerifyMode(int verifyMode) {
                this.verifyMode = verifyMode;
                return this;
            }

            public Builder addStoreKeys(Map<String, String> storeKeys) {
                this.storeKeys.putAll(storeKeys);
                return this;
            }

            public Builder addAvailableStoreNames(String... storeNames) {
                availableStoreNames.addAll(Arrays.asList(storeNames));
                return this;
            }

            /**
             * Search strategy, verify mode and store keys stay in the builder and have no effect
             * here, unlike in OpenIAB.
             */
            public Options build() {
                return new Options(new ArrayList<String>(availableStoreNames));
            }
        }
    }
}
