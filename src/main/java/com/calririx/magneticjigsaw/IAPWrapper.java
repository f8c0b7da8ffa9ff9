/*
 * Bridges the game's native code to in-app billing through OpenIAB, using Google Play or Amazon
 * depending on GravityPuzzle.amazonVersion. Products and verification servers are registered with
 * AddIAPItem and AddCheckServer before Init runs. Init, on the main handler, builds the helper,
 * maps SKUs, starts setup and queries the inventory. PerformPurchase starts a purchase flow, and
 * its listener hands each purchase to CheckSignature. On Google, CheckSignature posts the receipt
 * to the check servers one by one until one answers, then consumes consumables or reports the item
 * as purchased. Results reach native code through the native methods, posted to the GL thread, and
 * all shared state lives in static fields.
 */
package com.calririx.magneticjigsaw;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class IAPWrapper {
    public static OpenIabHelper IABHelper = null;

    /**
     * Verification endpoints in the order they are tried; the step argument of CheckSignature is
     * an index into this list.
     */
    public static List<String> checkServers = null;
    /**
     * Registered products; Init, the listeners and IsIapConsumable all iterate it, so it must be
     * filled by AddIAPItem before Init runs.
     */
    public static List<IAPItem> iapItems = null;
    /**
     * Inventory from the last successful query; it stays null until then, so RestorePurchases does
     * nothing before that point.
     */
    public static Inventory allInventory;

    /**
     * SKU of the purchase most recently requested; when the flow fails with response 7, the
     * purchase listener uses it to find the matching purchase in the cached inventory.
     */
    public static String currentPurchaseSku = "";

    static final int RC_REQUEST = 10001;

    public static IAPWrapper me = null;
    public static boolean isIABHelperSetup = false;
    /**
     * Developer payload passed to the most recently launched purchase flow.
     */
    public static String lastPayload = "";

    private static final SecureRandom payloadRandom = new SecureRandom();

    // The Google Play's public key
    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    public static Map<String, String> STORE_KEYS_MAP;

    /**
     * Setup runs on the main handler; when setup fails, native code gets IAPNativeInitFailed, and
     * when it succeeds the inventory query continues the chain in mQueryFinishedListener.
     */
    public static void Init()
    {
        Log.d("inapp", "Starting iab setup");
        GravityPuzzle.slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is set only after a successful inventory query, so Init becomes a no-op
                // from then on, but may rebuild the helper after a failure.
                if(isIABHelperSetup)
                    return;

                // Store keys and SKU mappings are registered once per process; each SKU is mapped
                // to the identical name for both Google and Amazon.
                if(STORE_KEYS_MAP == null)
                {
                    STORE_KEYS_MAP = new HashMap<String, String>();
                    STORE_KEYS_MAP.put("com.google.play", GOOGLE_PLAY_KEY);

                    for(int i = 0; i < iapItems.size(); i++)
                    {
                        SkuManager.getInstance().mapSku(iapItems.get(i).sku, OpenIabHelper.NAME_GOOGLE, iapItems.get(i).sku);
                        SkuManager.getInstance().mapSku(iapItems.get(i).sku, OpenIabHelper.NAME_AMAZON, iapItems.get(i).sku);
                    }
                }

                OpenIabHelper.getAllStoreSkus(OpenIabHelper.NAME_GOOGLE);

                OpenIabHelper.Options.Builder builder =
                        new OpenIabHelper.Options.Builder()
                                .setStoreSearchStrategy(2)
                                .setVerifyMode(1)
                                .addStoreKeys(STORE_KEYS_MAP);
                //try to connect Google Play if non-Amazon version
                if(!GravityPuzzle.amazonVersion)
                {
                    builder.addAvailableStoreNames(OpenIabHelper.NAME_GOOGLE);
                }
                //try to connect Amazon if amazon  version
                if(GravityPuzzle.amazonVersion)
                {
                    builder.addAvailableStoreNames(OpenIabHelper.NAME_AMAZON);
                }

                IABHelper = new OpenIabHelper(GravityPuzzle.me, builder.build());

                IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                            // A failed setup clears the flag so a later Init can retry, and the
                            // reason is passed to native code on the GL thread.
                            if (!result.isSuccess()) {
                                Log.d("inapp", "auth error " + result.getMessage());
                                final IabResult finalResult = result;
                                isIABHelperSetup = false;
                                // Oh noes, there was a problem.
                                GravityPuzzle.me.runOnGLThread(new Runnable() {
                                    public void run() {
                                        IAPNativeInitFailed(finalResult.getMessage());
                                    }
                                });
                            }
                            else
                            {
                                Log.d("inapp", "auth ok");
                                // Hooray, IABHelper is fully set up!
                                IABHelper.getConnectedAppstoreName();

                                // Query inventory.
                                List<String> skus = new ArrayList<String>();
                                // Every registered SKU is queried, so products added after this
                                // point are not reported until another query runs.
                                for(int i = 0; i < iapItems.size(); i++)
                                {
                                    skus.add(iapItems.get(i).sku);
                                }

                                // Passing true requests SKU details as well as owned purchases;
                                // mQueryFinishedListener needs those details for titles and
                                // prices.
                                IABHelper.queryInventoryAsync(true, skus, mQueryFinishedListener);
                            }
                    }
                });
            }
        });
    }

    /**
     * Duplicates are ignored by exact string match, so a server added twice is still tried only
     * once.
     */
    public static void AddCheckServer(String _server)
    {
        if(checkServers == null)
            checkServers = new ArrayList<String>();

        for(int i = 0; i < checkServers.size(); i++)
        {
            if(checkServers.get(i).equals(_server))
                return;
        }

        checkServers.add(_server);
        Log.d("iap", "Add check server " + _server);
    }

    /**
     * SKUs are unique; the first registration wins, and repeating a SKU with a different
     * consumable flag has no effect.
     */
    public static void AddIAPItem(String _sku, boolean _consumable)
    {
        if(iapItems == null)
            iapItems = new ArrayList<IAPItem>();

        for(int i = 0; i < iapItems.size(); i++)
        {
            if(iapItems.get(i).sku.equals(_sku))
            {
                return;
            }
        }

        IAPItem item = new IAPItem();
        item.sku = _sku;
        item.consumable = _consumable;

        iapItems.add(item);
        Log.d("iap", "Add iap item " + _sku);
    }

    /**
     * No capability check is made; payments are always reported as possible.
     */
    public static boolean CanMakePayments()
    {
        return true;
    }

    /**
     * Re-reports owned non-consumables from the cached inventory, with sendToServer true;
     * consumables are skipped because a successful purchase of them is consumed.
     */
    public static void RestorePurchases()
    {
        if(allInventory == null)
        {
            return;
        }

        for(int i = 0; i < iapItems.size(); i++)
        {
            if(!iapItems.get(i).consumable)
            {
                Purchase purch = allInventory.getPurchase(iapItems.get(i).sku);
                if(purch != null)
                {
                    final String finalSku = iapItems.get(i).sku;
                    GravityPuzzle.me.runOnGLThread(new Runnable() {
                        public void run() {
                            IAPNativeProductPurchased(finalSku, true);
                        }
                    });
                }

            }
        }
    }

    /**
     * currentPurchaseSku is set at once, before the posted runnable runs, so the purchase listener
     * can match it even if the flow fails immediately.
     */
    public static void PerformPurchase(String _sku)
    {
        currentPurchaseSku = _sku;
        final String sku = _sku;
        GravityPuzzle.slMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // When Init has not created the helper, the request is dropped without any
                // callback.
                if (IABHelper != null) {
                    // launch the purchase UI flow.
// We will be notified of completion via mPurchaseFinishedListener
                    long rnd = payloadRandom.nextLong() & Long.MAX_VALUE;
                    // Masking with Long.MAX_VALUE clears the sign bit, so the payload is a
                    // non-negative decimal string, e.g. never starting with a minus sign.
                    lastPayload = Long.toString(rnd);
                    IABHelper.launchPurchaseFlow(GravityPuzzle.me, sku, RC_REQUEST,
                            mPurchaseFinishedListener, lastPayload);
                    Log.d("iap", "Perform purchase " + sku);
                }
            }});
    }

    /**
     * On success, every registered SKU that has details is reported to native code, then
     * IAPNativeInitCompleted is posted after those product calls; a null inventory reports init
     * failure instead.
     */
    public static IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d("inapp", "failure");
            }
            else {
                if(inventory != null)
                {
                    allInventory = inventory;
                    for(int i = 0; i < iapItems.size(); i++)
                    {
                        final SkuDetails details = inventory.getSkuDetails(iapItems.get(i).sku);
                        if(details != null) {
                            GravityPuzzle.me.runOnGLThread(new Runnable() {
                                public void run() {
                                    // 1.0 is kept when the JSON lacks a parsable price; otherwise
                                    // micros are divided by one million, e.g. "1990000" becomes
                                    // 1.99.
                                    float priceVal = 1.0f;

                                    try {
                                        JSONObject object2 = new JSONObject(details.getJson());

                                        double tjPrice = Double.parseDouble(object2.getString("price_amount_micros")) / 1000000.0;
                                        priceVal = (float)tjPrice;
                                    }
                                    catch (Exception e)
                                    {}

                                    IAPNativeProductDownloaded(details.getSku(), details.getTitle(), details.getDescription(), details.getPrice(), priceVal);
                                    Log.d("iap", "Add product " + details.getSku());
                                }
                            });
                        }
                    }
                    // The setup flag is set only here, which makes later Init calls no-ops.
                    isIABHelperSetup = true;
                    GravityPuzzle.me.runOnGLThread(new Runnable() {
                        public void run() {
                            IAPNativeInitCompleted();
                        }
                    });
                }
                else
                {
                    isIABHelperSetup = false;
                    GravityPuzzle.me.runOnGLThread(new Runnable() {
                        public void run() {
                            IAPNativeInitFailed("Query inventory finished");
                        }
                    });
                }

                GravityPuzzle.HideProgressDialog();
            }
        }
    };

    /**
     * Successful purchases go straight to server verification at step 0; response 7 re-verifies
     * the matching purchase from the cached inventory; any other failure shows the store's
     * message.
     */
    public static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d("iap", "Purchase finished listener 1");
                if(result.getResponse() == 7)
                {
                    for(int i = 0; i < iapItems.size(); i++)
                    {
                        String key = iapItems.get(i).sku;
                        // Only the SKU of the current purchase is considered, and only if the
                        // cached inventory holds a purchase for it.
                        if(key.equals(currentPurchaseSku) && allInventory.getPurchase(key) != null)
                        {
                            Purchase p = allInventory.getPurchase(key);
                            CheckSignature( p.getOriginalJson(), p.getSignature(), p, 0);
                            return;
                        }
                    }
                }
                else {
                    GravityPuzzle.ShowDialog(result.getMessage());
                    GravityPuzzle.HideProgressDialog();
                }

                return;
            } else {
                Log.d("iap", "Purchase finished listener 2");
                final String receiptData = purchase.getOriginalJson();
                final String receiptSignature = purchase.getSignature();
                CheckSignature(receiptData, receiptSignature, purchase,0);
            }
        }

    };

    // Called when consumption is complete
    public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // A consumed item is reported to native code with sendToServer false, and on
                // Google its price is sent to analytics.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        Log.d("iap", "Consume finished " + purchase.getSku());
                        final Purchase finalPurchase = purchase;
                        GravityPuzzle.me.runOnGLThread(new Runnable() {
                            public void run() {
                                IAPNativeProductPurchased(finalPurchase.getSku(), false);
                            }
                        });

                        if(!GravityPuzzle.amazonVersion)
                        {
                            SkuDetails sd = allInventory.getSkuDetails(purchase.getSku());

                            if(sd != null)
                            {
                                JSONObject object2;
                                try {
                                    object2 = new JSONObject(sd.getJson());

                                    String tjSku = object2.getString("productId");
                                    String tjCurrency = object2.getString("price_currency_code");
                                    double tjPrice = Double.parseDouble(object2.getString("price_amount_micros")) / 1000000.0;

                                    // Analytics receives 0.7 of the store price, e.g. 1.99 becomes
                                    // about 1.393.
                                    GPAnalytics.TrackPurchase(tjSku, tjCurrency, (float)(tjPrice * 0.7));
                                } catch (JSONException e1) {

                                }
                            }
                        }

                        GravityPuzzle.HideProgressDialog();
                    }
                    else {
                        GravityPuzzle.HideProgressDialog();

                        GravityPuzzle.ShowDialog(result.getMessage());
                    }
                }
            };

    /**
     * step selects the server in checkServers; a failed or unreadable answer calls this method
     * again with step + 1 until the list is exhausted.
     */
    private static void CheckSignature(String _data, String _sign, Purchase _purchase,int _step)
    {
        final String fData = _data;
        final String fSign = _sign;
        Log.d("iap", "Check signature");
        final Purchase finalPurchase = _purchase;
        final String params = "data=" + _data + "&signature=" + _sign;
        final int step = _step;

        GravityPuzzle.ShowProgressDialog();

        // The Amazon build skips server verification and consumes or reports the purchase
        // directly.
        if(GravityPuzzle.amazonVersion)
        {
            if(IsIapConsumable(_purchase.getSku()))
            {
                IABHelper.consumeAsync(_purchase, mConsumeFinishedListener);
            }
            else
            {
                GravityPuzzle.me.runOnGLThread(new Runnable() {
                    public void run() {
                        IAPNativeProductPurchased(finalPurchase.getSku(), false);
                        GravityPuzzle.HideProgressDialog();
                    }
                });
            }

        }
        else
        {
                // The HTTP request runs on a new thread so the blocking network call stays off the
                // calling thread.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        boolean checkFailed = false;
                        String server = checkServers.get(step);
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(server);

                        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                        //decompose params
                        String temp[] = params.split("&");
                        for (int i = 0; i < temp.length; i++) {
                            String temp2[] = temp[i].split("=");
                            if (temp2.length > 0) {
                                BasicNameValuePair item = new BasicNameValuePair(temp2[0], (temp2.length > 1) ? temp2[1] : "");
                                postParams.add(item);
                            }
                        }

                        try {
                            // If encoding fails, the post is still sent, without a body.
                            httppost.setEntity(new UrlEncodedFormEntity(postParams));
                        } catch (UnsupportedEncodingException e) {
                            Log.d("iap", "Failed to Encode result");
                        }

                        try {
                            try {
                                HttpResponse response = httpclient.execute(httppost);
                                String result = new String("");
                                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }
                                Log.d("iap", "Response " + sb.toString());
                                // The body is searched case-insensitively anywhere, and STATUS=1
                                // is tested before STATUS=0, so a body containing both counts as
                                // success.
                                if (containsIgnoreCase(sb.toString(), "STATUS=1")) {
                                    if (IsIapConsumable(finalPurchase.getSku())) {
                                        Log.d("iap", "Consume async");
                                        // consumeAsync is called from this background thread; the
                                        // result arrives in mConsumeFinishedListener.
                                        IABHelper.consumeAsync(finalPurchase, mConsumeFinishedListener);
                                    } else {
                                        GravityPuzzle.me.runOnGLThread(new Runnable() {
                                            public void run() {
                                                Log.d("iap", "Purchased " + finalPurchase.getSku());
                                                IAPNativeProductPurchased(finalPurchase.getSku(), false);
                                            }
                                        });

                                        GravityPuzzle.HideProgressDialog();

                                        SkuDetails sd = allInventory.getSkuDetails(finalPurchase.getSku());

                                        if(sd != null)
                                        {
                                            JSONObject object2;
                                            try {
                                                object2 = new JSONObject(sd.getJson());

                                                String tjSku = object2.getString("productId");
                                                String tjCurrency = object2.getString("price_currency_code");
                                                double tjPrice = Double.parseDouble(object2.getString("price_amount_micros")) / 1000000.0;

                                                GPAnalytics.TrackPurchase(tjSku, tjCurrency, (float)(tjPrice * 0.7));
                                            } catch (JSONException e1) {

                                            }
                                        }
                                    }

                                } else if (containsIgnoreCase(sb.toString(), "STATUS=0")) {
                                    // STATUS=0 is a definite rejection, so no further server is
                                    // tried.
                                    GravityPuzzle.HideProgressDialog();
                                    GravityPuzzle.ShowDialog("Check receipt failed: Error " + sb);
                                } else {
                                    // A response with neither status counts like a network error
                                    // and moves on to the next server.
                                    checkFailed = true;
                                }
                            } catch (ClientProtocolException e) {
                                checkFailed = true;
                            } catch (IOException e) {
                                checkFailed = true;
                            }
                        } catch (Exception e) {
                            //catch all...e.g. NPE on an empty server response
                            checkFailed = true;
                        }

                        // With servers A and B, an error at step 0 retries with step 1; an error
                        // at step 1 finds nextStep 2 equal to the list size and shows the failure
                        // dialog.
                        if (checkFailed) {
                            final int nextStep = step + 1;
                            if (nextStep >= checkServers.size())
                            {
                                GravityPuzzle.HideProgressDialog();
                                GravityPuzzle.ShowDialog("Check receipt failed. Try again later.");
                            }
                            else {
                                // The retry starts another thread and shows the progress dialog
                                // again.
                                CheckSignature(fData, fSign, finalPurchase, nextStep);
                            }
                        }
                    }
                });
                t.start();
        }
    }

    /**
     * Unknown SKUs count as non-consumable, so they are reported as purchased rather than
     * consumed.
     */
    private static boolean IsIapConsumable(String _sku)
    {
        for(int i = 0; i < iapItems.size(); i++)
        {
            if(iapItems.get(i).sku.equals(_sku))
            {
                return iapItems.get(i).consumable;
            }
        }

        return false;
    }

    /**
     * Returns true for an empty search string and false when either argument is null; otherwise
     * every start index is tried from the last possible one down to 0, e.g. "ok status=1" with
     * "STATUS=1" tests index 3 first and matches there.
     */
    public static boolean containsIgnoreCase(String str, String searchStr)     {
        if(str == null || searchStr == null) return false;

        final int length = searchStr.length();
        if (length == 0)
            return true;

        // When searchStr is longer than str, the start index is negative and the loop never runs,
        // giving false.
        for (int i = str.length() - length; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, length))
                return true;
        }
        return false;
    }

    /**
     * Implemented in native code; every call in this class is posted to the GL thread through
     * runOnGLThread.
     */
    public static native void IAPNativeInitCompleted();
    public static native void IAPNativeInitFailed(String reason);
    public static native void IAPNativeProductDownloaded(String sku, String title, String desc, String price, float priceVal);
    public static native void IAPNativeProductsDownloadFailed();
    public static native void IAPNativeProductPurchased(String sku, boolean sendToServer);
    public static native void IAPNativeProductPurchaseFailed(String sku, String reason);

}
