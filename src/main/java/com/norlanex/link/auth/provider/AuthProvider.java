package com.norlanex.link.auth.provider;

/**
 * Authentication provider interface
 */
public interface AuthProvider {

    /**
     * Make login process with target authentication system, as a sequent step the login result will be returned via 'listener'
     *
     * @param listener receives the login result
     */
    void login(AuthListener listener);
}
