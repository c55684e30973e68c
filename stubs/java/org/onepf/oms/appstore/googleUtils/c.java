// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's billing result (obfuscated name c): a response code, 0 for success, and
 * its message.
 */
public class c {
    private final int response;
    private final String message;

    public c(int response, String message) {
        this.response = response;
        // The message is kept as given, while the real IabResult appends the response's
        // description.
        this.message = message;
    }

    public int a() {
        return response;
    }

    public String b() {
        return message;
    }

    public boolean c() {
        return response == 0;
    }

    public boolean d() {
        return !c();
    }
}
