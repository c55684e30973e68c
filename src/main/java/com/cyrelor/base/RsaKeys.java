package com.cyrelor.base;

import java.util.Locale;

/**
 * The two string arguments fill the two %s placeholders in order; Locale.US keeps the formatting
 * independent of the device locale.
 */
public final class RsaKeys {
    /** The key is assembled from its parts when the class is loaded. */
    public static final String rsaPublicKey = String.format(Locale.US,
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg4GU2dqRfz734f5EmichEdv7pbB3a6QMmygbLlPES5KI7wXu1Mjr/ZPKMaZIJk0JyRlEATUUEWrdbHT5QYM2VaKA7e8x9uRz0aZ1TuUvN1uE+lrSfJ5mBQHWpiJqwpaRIhN+vqRw0IyQYOdymbMk1CBa%sk93FYG8FAL409fumCk4fyir+CBY3gOHqeLpId%sArTU/78TLV5Z1449B50sv1QqhEivkTeKA/NlTTRml0ZB0gN/mGQl5v138G1KwfDn2rxg5bUPFkhJtEy9QIDAQAB",
            "e2kZioWhaJvsK99mMHjg1a9gyZZs2d", "AhjA2uKuUvMOUTU6omLIHtyy0ojhwdDZByftNk55v4");
}
