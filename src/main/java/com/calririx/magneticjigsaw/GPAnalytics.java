/*
 * Static analytics entry points: one native purchase call implemented outside Java, plus event and
 * purchase methods whose bodies do nothing.
 */
package com.calririx.magneticjigsaw;

public class GPAnalytics {

    public native static void YandexSendPurchase(String sku, String currency, String price);

    public static void TrackEvent(String _name, String _json) {
    }

    public static void TrackPurchase(String _sku, String _currency, float _value) {
    }
}
