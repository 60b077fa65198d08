// Stand-in for Cloud Firestore (document database): deletes applied together on commit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {
    private final List<DocumentReference> deletes = new ArrayList<>();

    public WriteBatch delete(DocumentReference documentRef) {
        deletes.add(documentRef);
        return this;
    }

    /**
     * Returns an already completed task, unlike Firestore, whose commit completes only once the
     * backend applies the batch.
     */
    public Task<Void> commit() {
        synchronized (FirebaseFirestore.lock) {
            for (DocumentReference document : deletes)
                document.delete();
        }
        return Tasks.forResult(null);
    }
}
