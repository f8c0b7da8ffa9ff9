/*
 * Plain holder that pairs a store SKU with a flag saying whether that purchase is consumable.
 */
package com.calririx.magneticjigsaw;

// Purchase definition
class IAPItem {
    public String sku;
    public boolean consumable;
}
