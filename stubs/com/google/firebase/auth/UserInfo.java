package com.google.firebase.auth;

/**
 * Stand-in for one identity provider linked to a Firebase user.
 */
public interface UserInfo {
    String getProviderId();

    String getUid();
}
