// Stand-in for the OpenIAB billing library, which can't be had here (see README).
package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's IabHelper listeners (obfuscated name b): set-up, inventory query and
 * purchase callbacks.
 */
public class b {
    public interface b_2 {
        void a(org.onepf.oms.appstore.googleUtils.c result);
    }

    public interface c {
        void a(org.onepf.oms.appstore.googleUtils.c result, d inventory);
    }

    public interface a_2 {
        void a(org.onepf.oms.appstore.googleUtils.c result, e purchase);
    }
}
