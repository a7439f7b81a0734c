/*
 * Answer to the receipt post: the game's payload string, or null if absent.
 */
package com.norlanex.link.purchase.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseOrdersResponse {
    @SerializedName("game_info")
    private String gameInfo;

    public String getGameInfo() {
        return gameInfo;
    }
}
