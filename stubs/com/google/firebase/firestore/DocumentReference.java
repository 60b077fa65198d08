// Stand-in for Cloud Firestore (document database): one document of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Each write applies at once under the store's lock and returns a completed task, while Firestore
 * applies writes asynchronously.
 */
public class DocumentReference {
    private final String collectionPath;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Replaces the whole document.
     */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (FirebaseFirestore.lock) {
            FirebaseFirestore.documents(collectionPath).put(id, new HashMap<>(data));
        }
        return Tasks.forResult(null);
    }

    /**
     * Changes the given fields; fails when the document does not exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (FirebaseFirestore.lock) {
            Map<String, Object> fields = FirebaseFirestore.documents(collectionPath).get(id);
            if (fields == null)
                return Tasks.forException(new FirebaseException("NOT_FOUND: No document to update: " + collectionPath + "/" + id));
            fields.putAll(data);
        }
        return Tasks.forResult(null);
    }

    /**
     * A dotted field name is stored as one literal key here, whereas Firestore treats the dots as
     * a path into nested maps.
     */
    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> delete() {
        synchronized (FirebaseFirestore.lock) {
            FirebaseFirestore.documents(collectionPath).remove(id);
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (FirebaseFirestore.lock) {
            return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.documents(collectionPath).get(id)));
        }
    }
}
