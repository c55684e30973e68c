package com.cyrelor.base.callbacks;

import com.cyrelor.base.net.models.User;

/**
 * Receives the results of loading or updating a user, plus separate error and completion signals.
 */
public interface UserCallback {
    void onError();
    void onComplete();

    void onUserLoaded(User user);
    void onUserUpdated(User user);
}
