package com.cyrelor.base.net.models;

import java.util.List;

/**
 * Onboarding messages response from server
 */
@SuppressWarnings("unused")
public class Onboarding {

    /**
     * Filled from the server response. Neither class here is Parcelable, so these objects cannot
     * travel through a Parcel as is.
     */
    public List<OnboardingMessage> messages;
    public List<Integer> schedule;

    /**
     * A single onboarding message
     */
    public static final class OnboardingMessage {
        public String id;
        public String type;
        public String message;
    }
}
