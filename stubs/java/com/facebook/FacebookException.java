// Stand-in for the Facebook SDK (com.facebook.FacebookException), for this build and its tests only.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
