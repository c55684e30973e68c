/*
 * Lets billing code reach the RsaKeys value under the constant names it expects; changing the key
 * in RsaKeys changes all three.
 */
package com.cyrelor.base;

/**
 * Store keys under the names the billing code reads. All of them are the app's one public key.
 */
public final class KeyConfig {
    /** Key of the "com.google.play" store. */
    public static final String primaryKey = RsaKeys.rsaPublicKey;
    public static final String GOOGLE_PLAY_KEY = RsaKeys.rsaPublicKey;
    /** Verifies the receipts of server purchases. */
    public static final String publicKeyTemplate = RsaKeys.rsaPublicKey;
}
