/*
 * Keeps one lazily created auth provider per social network in static fields and passes activity
 * results to whichever providers exist. getProvider builds each provider on its first request
 * using the activity passed at that time, then returns the same object on every later call, even
 * when a different activity is passed.
 */
package com.norlanex.link.auth;

import android.app.Activity;
import android.content.Intent;

import com.norlanex.link.auth.provider.AuthProvider;
import com.norlanex.link.auth.provider.FacebookAuthProvider;
import com.norlanex.link.auth.provider.GoogleAuthProvider;
import com.norlanex.link.auth.provider.SocialProvider;
import com.norlanex.link.auth.provider.TwitterAuthProvider;

import junit.framework.Assert;

public class ProviderRegistry {

	private static FacebookAuthProvider facebookProvider;
	private static TwitterAuthProvider twitterProvider;
	private static GoogleAuthProvider googleProvider;

	public static AuthProvider getProvider(Activity activity, SocialProvider type) {
		AuthProvider provider = null;
		if (type == SocialProvider.FACEBOOK) {
			if (facebookProvider == null) {
				facebookProvider = new FacebookAuthProvider(activity);
			}
			provider = facebookProvider;
		} else if (type == SocialProvider.TWITTER) {
			if (twitterProvider == null) {
				twitterProvider = new TwitterAuthProvider(activity);
			}
			provider = twitterProvider;
		} else if (type == SocialProvider.GOOGLE) {
			if (googleProvider == null) {
				googleProvider = new GoogleAuthProvider(activity);
			}
			provider = googleProvider;
		} else {
			// Any type other than the three known ones fails this assertion with an
			// AssertionFailedError; a null type fails earlier, because calling toString on it
			// throws a NullPointerException.
			Assert.assertTrue("unknown provider: " + type.toString(), false);
		}
		Assert.assertNotNull("provider should not be null", provider);
		return provider;
	}

	public static void dispatchActivityResult(Activity activity,
			int requestCode, int resultCode, Intent data) {
		// Providers that were never requested are skipped; each one that exists receives every
		// result, in the order Twitter, Facebook, Google.
		if (twitterProvider != null) {
			twitterProvider.onActivityResult(requestCode, resultCode, data);
		}
		if (facebookProvider != null) {
			facebookProvider.onActivityResult(requestCode, resultCode, data);
		}
		if (googleProvider != null) {
			googleProvider.onActivityResult(requestCode, resultCode, data);
		}
	}
}
