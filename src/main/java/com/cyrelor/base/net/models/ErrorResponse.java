/*
 * Holds the server's errorMessage as parsed by Gson, for example from resetPassword.
 */
package com.cyrelor.base.net.models;

public class ErrorResponse {
    public String errorMessage;
}
