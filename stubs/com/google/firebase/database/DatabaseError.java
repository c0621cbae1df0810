// Stand-in for the Firebase Realtime Database error that the app calls; not the vendor's code.
// The in-process database never fails, so nothing creates one outside this package.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
