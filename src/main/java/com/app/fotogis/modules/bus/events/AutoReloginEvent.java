/*
 * Holds a user, a success flag and a flag for whether the login came from an offline user, all
 * public and mutable.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.User;

public class AutoReloginEvent {
    public boolean isSuccessful;
    public User user;
    public boolean loginFromOfflineUser;

    /**
     * The two-argument form sets loginFromOfflineUser to false, so only the three-argument form
     * can mark it true.
     */
    public AutoReloginEvent(User user, boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
        this.user = user;
        loginFromOfflineUser = false;
    }

    public AutoReloginEvent(User user, boolean isSuccessful, boolean loginFromOfflineUser) {
        this.isSuccessful = isSuccessful;
        this.user = user;
        this.loginFromOfflineUser = loginFromOfflineUser;
    }
}
