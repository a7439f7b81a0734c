/*
 * Gson answer of the age calls; a missing child field reads false.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseAge {
    @SerializedName("child")
    private boolean child;

    public boolean isChild() {
        return child;
    }
}
