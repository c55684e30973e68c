// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's IabResult, under the name PurchaseManager uses; the members live in c.
 */
public class IabResult extends c {
    public IabResult(int response, String message) {
        super(response, message);
    }
}
