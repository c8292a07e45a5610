package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for the sign-in screen's response: the provider used, or the error.
 */
public class IdpResponse {
    static final String EXTRA_PROVIDER_TYPE = "com.firebase.ui.auth.provider_type";
    static final String EXTRA_ERROR = "com.firebase.ui.auth.error";

    private final String providerType;
    private final Exception error;

    private IdpResponse(String providerType, Exception error) {
        this.providerType = providerType;
        this.error = error;
    }

    /** Null when the screen gave no data, as when the user backed out. */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        // The error is a plain Exception here; FirebaseUI gives a FirebaseUiException with an
        // error code.
        return new IdpResponse(data.getStringExtra(EXTRA_PROVIDER_TYPE), error == null ? null : new Exception(error));
    }

    public String getProviderType() {
        return providerType;
    }

    public Exception getError() {
        return error;
    }
}
