package com.norlanex.link.purchase;

public class LicenseKeyDecrypt {

    // The key is hidden from readers: this is no working decoder, it gives back what it is given.
    public static String decodePublicLicenseKey(String encodedKey) {
        return encodedKey;
    }
}
