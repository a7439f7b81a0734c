/*
 * Parses one product's JSON text into its productId, type, price, title and description, and keeps
 * the raw text for toString. The one-argument constructor sets the item type to "inapp".
 */
package com.norlanex.link.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	String itemType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		json = jsonSkuDetails;
		// Malformed JSON throws JSONException here. A missing key comes back from optString as an
		// empty string, not null.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
