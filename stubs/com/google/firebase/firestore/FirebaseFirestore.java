// Stand-in for Cloud Firestore (document database): an in-process store of collections of documents, kept for the process.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /**
     * Guards the store: the functions server reads it from its own thread.
     */
    static final Object lock = new Object();
    /**
     * collection path -> document id -> fields, as the callers gave them. Documents are kept in
     * id order, the order queries answer in.
     */
    private static final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /**
     * The documents of a collection; call with the lock held.
     */
    static Map<String, Map<String, Object>> documents(String collectionPath) {
        return collections.computeIfAbsent(collectionPath, path -> new TreeMap<>());
    }
}
