/*
 * Plain configuration holder with public fields: version numbers, string override maps and nested
 * sections, with no logic.
 */
package com.cyrelor.base.net.models;

import java.util.List;
import java.util.Map;

public class AppConfig {
    public int currentVersion;
    public int requiredVersion;
    public Map<String, String> experimentOverrides;
    public Onboarding onboarding;
    public Sku sku;
    public Navigation navigation;

    public static final class Sku {
        public List<String> prefix;
        public Map<String, String> override;
    }
}
