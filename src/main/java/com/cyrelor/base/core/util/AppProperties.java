/*
 * Loads one flavor's build settings from the FlavorConfig.properties asset once, at construction,
 * and answers typed lookups over them. Each getter reads a fixed key through getProperty, which
 * returns null when the key is absent. Boolean getters go through getBoolean, and a few string
 * getters turn the literal "None" into null. IAP product identifiers are gathered lazily into a
 * cached list. A missing or unreadable asset makes the constructor throw the unchecked
 * AppPropertiesException, so no instance exists without loaded properties.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Application Properties class which encapsulates a collection of properties that are
 * specific to a flavor.
 */

public class AppProperties {

    /**
     * Holds every key and value from the asset; filled only by the constructor and only read
     * afterwards.
     */
    private Properties properties;
    /**
     * Cache for getIapProducts; it starts empty and is filled by the first call that finds
     * IAP_PREFIX_ keys.
     */
    private List<String> iapProducts;

    /**
     * Constructor for the AppProperties class
     * @param context The context from which properties will be loaded
     */
    public AppProperties(Context context){
        properties = new Properties();
        iapProducts = new ArrayList<>();

        // The IOException is logged and rethrown as an unchecked exception, so callers need no try
        // block and construction itself fails.
        try {
            InputStream propertiesStream = context.getAssets().open("FlavorConfig.properties");
            properties.load(propertiesStream);
            propertiesStream.close();
        } catch (IOException e){
            Log.e("AppProperties", e.toString());
            throw new AppPropertiesException("Failed to load FlavorConfig.properties for this build!");
        }
    }

    /**
     * Returns the property value as a String from the properties file
     * @param propertyName The name/key of the property
     * @return The property value
     */
    public String getProperty(String propertyName) {
       return properties.getProperty(propertyName);
    }

    /**
     * Returns the property value as a boolean from the properties file
     * @param propertyName The name/key of the property
     * @return The property value
     */
    private Boolean getBoolean(String propertyName) {
        String property = getProperty(propertyName);
       // Only a value equal to "true", ignoring case, yields true; an absent key, "yes", "1" or
       // any other text yields false, so the result is never null.
       return (property != null && property.equalsIgnoreCase("true"));
    }

    public String getAppCode(){
        return getProperty("APP_CODE");
    }

    public String getAppName() {return getProperty("APP_NAME"); }

    public String getAppStoreUrl() { return  getProperty("APP_STORE_URL"); }

    public String getRootId(){
        return getProperty("ROOT_ID");
    }

    public String getRootType(){
        return getProperty("ROOT_TYPE");
    }

    public String getSubscriptionTitle() {
        return getProperty("SUBSCRIPTION_TITLE");
    }

    public String getIntroId() {
        return getProperty("INTRO_ID");
    }

    public String getSupportEmail() {
        String email = getProperty("SUPPORT_EMAIL");
        // The "None" check here is case-sensitive, so "none" would be returned as an address,
        // while the terms and privacy getters below map "none" to null too.
        return email == null || email.equals("None") ? null : email;
    }

    public String getTermsOfService() {
        String tos = getProperty("TERMS_OF_SERVICE");
        return tos == null || tos.equalsIgnoreCase("None") ? null : tos;
    }

    public String getPrivacyPolicy() {
        String pPolicy = getProperty("PRIVACY_POLICY");
        return pPolicy == null || pPolicy.equalsIgnoreCase("None") ? null : pPolicy;
    }

    public String getGcmNotificationToken() {
        return getProperty("GCM_NOTIFICATION_TOKEN");
    }

    public String getSearchId(){
        return getProperty("SEARCH_ID");
    }

    public String getFlurryApiKey() {
        return getProperty("FLURRY_API_KEY");
    }

    public String getGoogleAnalyticsTrackingId() {
        return getProperty("GOOGLE_ANALYTICS_TRACKING_ID");
    }

    public String getAppsFlyerApiKey() { return getProperty("APPSFLYER_API_KEY"); }

    public String getFontPrimaryNormal() {
        return getProperty("FONT_PRIMARY_NORMAL");
    }

    public String getFontPrimaryBold() {
        return getProperty("FONT_PRIMARY_BOLD");
    }

    public String getFontSecondaryNormal() {
        return getProperty("FONT_SECONDARY_NORMAL");
    }

    public String getFontSecondaryBold() {
        return getProperty("FONT_SECONDARY_BOLD");
    }

    /** Getting IAP products
     * Returns a String List object of all the IAP product identifiers or parts of them
     * @return The iap products list
     */
    public List<String> getIapProducts() {
        // The scan runs only while the cache is empty, so when no IAP_PREFIX_ keys exist it
        // repeats on every call. Entries follow the iteration order of stringPropertyNames, which
        // the key names do not control, and the cached list itself is returned.
        if (iapProducts.isEmpty()) {
            Set<String> allPropertyNames = properties.stringPropertyNames();
            for (String propertyName : allPropertyNames) {
                if (propertyName.startsWith("IAP_PREFIX_")) {
                    iapProducts.add(getProperty(propertyName));
                }
            }
        }
        return iapProducts;
    }

    public Boolean getWaitSpinnerUsesSystemDefault() {
        return getBoolean("WAIT_SPINNER_USES_SYSTEM_DEFAULT");
    }

    public Boolean getHasOnboarding() {
        return getBoolean("HAS_ONBOARDING");
    }

    public Boolean getShareUsesAppStoreUrl() {
        return getBoolean("SHARE_USES_APP_STORE_URL");
    }

    public Boolean getListViewOnly() {
        return getBoolean("LIST_VIEW_ONLY");
    }

    public int getSubscriptionLimit() {
        // A missing key gives 0, and "5" gives 5; a value that is not a decimal integer makes
        // Integer.parseInt throw NumberFormatException.
        int subsLimit = 0;
        if(getProperty("SUBSCRIPTION_LIMIT")!=null) {
            subsLimit = Integer.parseInt(getProperty("SUBSCRIPTION_LIMIT"));
        }
        return subsLimit;
    }

    public boolean isSubscriptionEnabled() {
        return getBoolean("SUBSCRIPTION_ENABLED");
    }

    public String getSubscriptionSku() {
        return getProperty("SUBSCRIPTION_SKU");
    }

    /**
     * Any valid subscription counts, not only the one with SUBSCRIPTION_SKU.
     */
    public boolean hasAnyValidSubscription() {
        return getBoolean("ANY_VALID_SUBSCRIPTION");
    }

    /**
     * Deleting a work also drops its subscription row.
     */
    public boolean isDownloadOnly() {
        return getBoolean("DOWNLOAD_ONLY");
    }

    public String getUserId() {
        return getProperty("USER_ID");
    }

    public String getAppId() {
        return getProperty("APP_ID");
    }

    public String getDefaultNotificationText() {
        return getProperty("DEFAULT_NOTIFICATION_TEXT");
    }

    public boolean isGoogleSubscriptionEnabled(){
        return getBoolean("GOOGLE_SUBSCRIPTION_ENABlED");
    }

    public String getGoogleSubscriptionSku(int position) {
        // Positions 0 to 3 pick the monthly, trimester, six-month and yearly SKU keys in that
        // order; any other position, negatives included, returns null.
        switch (position){
            case 0:
                return getProperty("GOOGLE_SUBSCRIPTION_SKU_MONTHLY");
            case 1:
                return getProperty("GOOGLE_SUBSCRIPTION_SKU_TRIMESTER");
            case 2:
                return getProperty("GOOGLE_SUBSCRIPTION_SKU_SIX_MONTHS");
            case 3:
                return getProperty("GOOGLE_SUBSCRIPTION_SKU_YEARLY");
            default:
                return null;
        }
    }

    public class AppPropertiesException extends RuntimeException {
        String message;

        AppPropertiesException(String message){
            super(message);
            this.message = message;
        }
    }

}
