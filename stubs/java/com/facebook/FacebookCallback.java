// Stand-in for the Facebook SDK (com.facebook.FacebookCallback), for this build and its tests only.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
