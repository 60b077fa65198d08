// Stand-in for Firebase Storage (file bucket): a folder of this machine, root from the system property storage.root, by default "storage-bucket" in the app's files dir.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    /**
     * Read at each use, so a changed setting or files dir takes effect.
     */
    static File bucketRoot() {
        String root = System.getProperty("storage.root");
        if (root != null)
            return new File(root);
        return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "storage-bucket");
    }
}
