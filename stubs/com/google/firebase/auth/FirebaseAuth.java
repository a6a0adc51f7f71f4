// Stand-in for Firebase Auth (not served here): the type only; the app declares a field of it
// and never uses it.
package com.google.firebase.auth;

public class FirebaseAuth {

    private FirebaseAuth() {
    }
}
