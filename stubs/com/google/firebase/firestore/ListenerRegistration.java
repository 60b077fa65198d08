// Stand-in for Cloud Firestore (document database): the handle of a snapshot listener (none are registered here).
package com.google.firebase.firestore;

public interface ListenerRegistration {
}
