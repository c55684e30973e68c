/*
 * Immutable JSON body of ApiClient.signIn; Gson sends email and password under those names.
 */
package com.cyrelor.base.net.models;

/**
 * Body of a sign-in; password is the md5 hex of the typed password.
 */
public class SigninParams {
    public final String email;
    public final String password;

    public SigninParams(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
