// Stand-in for Firebase Storage (file bucket): the task of an upload.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {
        private final Uri uploadSessionUri;

        TaskSnapshot(Uri uploadSessionUri) {
            this.uploadSessionUri = uploadSessionUri;
        }

        /**
         * Here the stored object's file.
         */
        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
