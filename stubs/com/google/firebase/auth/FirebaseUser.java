package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a signed-in Firebase user: its uid, the providers linked to it and its ID token
 * (none makes getIdToken fail). Made by the caller of the sign-in stand-in (a test or a try).
 */
public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String idToken;
    private final List<UserInfo> providerData = new ArrayList<>();

    public FirebaseUser(String uid, String idToken) {
        this.uid = uid;
        this.idToken = idToken;
        linkProvider("firebase", uid);
    }

    /** Links a provider (google.com, facebook.com, password) with the user's id there. */
    public FirebaseUser linkProvider(String providerId, String providerUid) {
        providerData.add(new UserInfo() {
            @Override
            public String getProviderId() {
                return providerId;
            }

            @Override
            public String getUid() {
                return providerUid;
            }
        });
        return this;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getUid() {
        return uid;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }

    /**
     * forceRefresh is ignored in this stub, unlike Firebase, where true fetches a new token from
     * the server; here the same idToken returns each time.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (idToken == null) {
            return Task.forException(new IllegalStateException("No ID token for this user"));
        }
        return Task.forResult(new GetTokenResult(idToken, System.currentTimeMillis() / 1000 + 3600));
    }
}
