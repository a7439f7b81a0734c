/*
 * Saves a link auth token to the encrypted store and then to the in-memory global; if the store
 * write throws IOException, the in-memory value is left unchanged.
 */
package com.norlanex.link.auth;

import android.app.Activity;

import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.EncryptedConfigStore;

import java.io.IOException;

class LinkAuthTokenWriter {

	public static void saveLinkAuthToken(Activity activity, String token)
			throws IOException {

		EncryptedConfigStore store = new EncryptedConfigStore(activity);
		store.setAuthToken(token);
		AimingLinkGlobal.getInstance().setLinkAuthToken(token);
	}
}
