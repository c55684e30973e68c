package com.cyrelor.base.callbacks;

import com.cyrelor.base.net.models.User;

/**
 * Receives the results of loading or updating a user, and the requests to show sign-up or password reset.
 */
public interface UserCallback {
    void showResetPassword();
    void showSignup();

    void onUserLoaded(User user);
    void onUserUpdated(User user);
}
