// Stand-in for Cloud Firestore (document database): equality filters and a limit over one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Only equality filters and a limit exist; a limit of zero or less just gives no documents, where
 * Firestore throws IllegalArgumentException.
 */
public class Query {
    final String collectionPath;
    private final List<Map.Entry<String, Object>> filters;
    private final long limit;

    Query(String collectionPath, List<Map.Entry<String, Object>> filters, long limit) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Map.Entry<String, Object>> more = new ArrayList<>(filters);
        more.add(new AbstractMap.SimpleEntry<>(field, value));
        return new Query(collectionPath, more, limit);
    }

    public Query limit(long limit) {
        return new Query(collectionPath, filters, limit);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(getSync());
    }

    /**
     * The source is ignored, so even Source.CACHE reads the whole store.
     */
    public Task<QuerySnapshot> get(Source source) {
        return get();
    }

    /**
     * Stand-in only: runs the query at once, for the in-process functions server.
     */
    public QuerySnapshot getSync() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (FirebaseFirestore.lock) {
            for (Map.Entry<String, Map<String, Object>> document : FirebaseFirestore.documents(collectionPath).entrySet()) {
                if (found.size() >= limit)
                    break;
                if (matches(document.getValue()))
                    found.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
            }
        }
        return new QuerySnapshot(found);
    }

    private boolean matches(Map<String, Object> fields) {
        // Objects.equals makes Long 1 differ from Integer 1 or Double 1.0, whereas Firestore
        // compares numbers by value.
        for (Map.Entry<String, Object> filter : filters)
            if (!fields.containsKey(filter.getKey()) || !Objects.equals(fields.get(filter.getKey()), filter.getValue()))
                return false;
        return true;
    }
}
