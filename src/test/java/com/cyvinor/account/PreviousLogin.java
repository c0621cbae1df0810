package com.cyvinor.account;

import com.cyvinor.utilities.Utilities;
import com.google.firebase.auth.FirebaseAuth;

/** What a login on an earlier run leaves behind: the account, and the user id and credentials the app stored. */
final class PreviousLogin {
    /**
     * Signing out leaves the app to sign in from the stored id and credentials, as at a fresh
     * start. Returns the account's uid.
     */
    static String store(String email, String password) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        Utilities.saveUserIdInPreferences(uid);
        Utilities.storeCredentialsInKeychain(email, password);
        return uid;
    }
}
