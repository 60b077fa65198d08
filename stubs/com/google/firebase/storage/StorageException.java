// Stand-in for Firebase Storage (file bucket): a failed storage operation, with its HTTP status (404: no such object).
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    private final int httpResultCode;

    StorageException(String message, int httpResultCode, Throwable cause) {
        super(message, cause);
        this.httpResultCode = httpResultCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }
}
