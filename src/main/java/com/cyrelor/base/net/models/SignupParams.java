/*
 * Immutable JSON body of ApiClient.signUp; Gson sends email, password and name under those names.
 */
package com.cyrelor.base.net.models;

/**
 * Body of a sign-up; password is the md5 hex of the typed password.
 */
public class SignupParams {
    public final String email;
    public final String password;
    public final String name;

    public SignupParams(String email, String password, String name) {
        this.email = email;
        this.password = password;
        this.name = name;
    }
}
