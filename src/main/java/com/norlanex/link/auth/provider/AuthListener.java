package com.norlanex.link.auth.provider;

/**
 * Login behaviour callback
 */
public interface AuthListener {
    /**
     * Result enum for listener 'onFailure' state
     */
    enum Status {
        /**
         * SUCCESS
         */
        SUCCESS,

        /**
         * NETWORK_ERROR
         */
        NETWORK_ERROR,

        /**
         * CANCELED
         */
        CANCELED,

        /**
         * CAN_NOT_GET_ACCESS_TOKEN
         */
        CAN_NOT_GET_ACCESS_TOKEN
    }

    /**
     * Called when authentication succeeded
     * @param result the authenticated account data
     */
    void onSuccess(AuthResult result);
    /**
     * Called when authentication failed
     *
     * @param providerName SocialProvider type name
     * @param error Result type
     * @param errorMessage descriptive error
     */
    void onFailure(String providerName, Status error, String errorMessage);
}
