package com.norlanex.link.purchase.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned purchases found by an inventory query (only those whose signature was verified).
 */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
