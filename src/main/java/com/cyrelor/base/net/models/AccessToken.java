/*
 * Token reply as parsed by Gson; ApiFactory saves it through UserSession.
 */
package com.cyrelor.base.net.models;

/**
 * OAuth2 token response; the field names are the wire names.
 */
public class AccessToken {
    public String access_token;
    public String refresh_token;
}
