/*
 * Gson answer holding the stored birth year and month; either reads 0 when absent.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseBirthdate {
    @SerializedName("year")
    private int year;

    @SerializedName("month")
    private int month;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }
}
