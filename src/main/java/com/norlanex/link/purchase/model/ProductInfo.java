/*
 * Immutable holder for one product's sku, price, title and description. The price is kept as a
 * string, not a number.
 */
package com.norlanex.link.purchase.model;

/**
 * One store product as handed to the game by fetchStoreProducts.
 */
public class ProductInfo {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    /**
     * Nothing is checked, so null values are stored as given.
     */
    public ProductInfo(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
