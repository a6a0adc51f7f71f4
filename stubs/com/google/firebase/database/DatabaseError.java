// Stand-in for Firebase Realtime Database (not served here): the error type of onCancelled;
// the in-process database never produces one.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
