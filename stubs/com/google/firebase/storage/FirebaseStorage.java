// Stand-in for Firebase Storage (not served here): objects are files under the app's files folder.
package com.google.firebase.storage;

public class FirebaseStorage {

    // The only process-wide state (the files live in the app's own folder, not here).
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
