// Stand-in for Cloud Firestore (document database): where a read is served from; all the same in this in-process store.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
