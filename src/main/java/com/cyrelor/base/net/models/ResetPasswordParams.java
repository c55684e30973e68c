/*
 * Immutable JSON body of ApiClient.resetPassword, holding only the email.
 */
package com.cyrelor.base.net.models;

public class ResetPasswordParams {
    public final String email;

    public ResetPasswordParams(String email) {
        this.email = email;
    }
}
