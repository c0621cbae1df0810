// Stand-in for Firebase Auth: a plain in-process replacement for the sign-in members that the app calls; not
// the vendor's code. Accounts (email, password, uid) are kept in memory; every call completes at once with a
// finished Task. AuthStateListeners fire when added and on each sign-in or sign-out, posted to the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private static class Account {
        final String password;
        final String uid;

        Account(String password, String uid) {
            this.password = password;
            this.uid = uid;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;
    /** The addresses that a password reset email went to, in order. */
    public final List<String> passwordResetEmails = new ArrayList<>();

    private FirebaseAuth() { }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Any password is accepted here, unlike Firebase, which rejects passwords shorter than six
     * characters and badly formed emails.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String uid;
        synchronized (this) {
            if (accounts.containsKey(email)) {
                // A plain Exception here, whereas Firebase fails with its own
                // FirebaseAuthException subclasses.
                return Tasks.forException(new Exception("The email address is already in use"));
            }
            uid = UUID.randomUUID().toString();
            accounts.put(email, new Account(password, uid));
        }
        return signIn(uid);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account;
        synchronized (this) {
            account = accounts.get(email);
        }
        if (account == null) {
            return Tasks.forException(new Exception("There is no user with this email"));
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid"));
        }
        return signIn(account.uid);
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(UUID.randomUUID().toString());
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (this) {
            if (!accounts.containsKey(email)) {
                return Tasks.forException(new Exception("There is no user with this email"));
            }
            passwordResetEmails.add(email);
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        deliver(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signIn(String uid) {
        synchronized (this) {
            currentUser = new FirebaseUser(uid);
        }
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() { });
    }

    private void notifyListeners() {
        List<AuthStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : copy) {
            deliver(listener);
        }
    }

    private void deliver(final AuthStateListener listener) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        };
        // Posted even from the main thread, as Firebase does: the caller's code runs on before the listener.
        new Handler(Looper.getMainLooper()).post(call);
    }
}
