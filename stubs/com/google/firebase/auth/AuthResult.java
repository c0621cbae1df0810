// Stand-in for the Firebase Auth sign-in result type that the app names; not the vendor's code.
package com.google.firebase.auth;

public interface AuthResult {
}
