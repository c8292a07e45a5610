package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication: no accounts and no network; the current user is the one
 * the sign-in stand-in (AuthUI) signed in, until it signs out.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Sets the user at once; Firebase's returns a Task.
     */
    public void updateCurrentUser(FirebaseUser user) {
        currentUser = user;
    }

    public void signOut() {
        currentUser = null;
    }
}
