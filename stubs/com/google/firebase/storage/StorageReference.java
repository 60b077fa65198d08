// Stand-in for Firebase Storage (file bucket): an object path in the bucket folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class StorageReference {
    /**
     * Segments joined by "/", without leading or trailing "/"; "" is the bucket root.
     */
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty())
                continue;
            if (childPath.length() > 0)
                childPath.append('/');
            childPath.append(segment);
        }
        return new StorageReference(childPath.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The copy finishes before this returns and the task is already complete, unlike Firebase
     * Storage, where the download runs in the background and the task completes later.
     */
    public FileDownloadTask getFile(File destinationFile) {
        File object = file();
        if (!object.isFile())
            return new FileDownloadTask(Tasks.forException(notFound()));
        try {
            Files.copy(object.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(new StorageException(e.toString(), 0, e)));
        }
    }

    /**
     * Writes the stream to the object, replacing it, and closes the stream.
     */
    public UploadTask putStream(InputStream stream) {
        File object = file();
        try (InputStream in = stream) {
            object.getParentFile().mkdirs();
            Files.copy(in, object.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(Uri.fromFile(object))));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(new StorageException(e.toString(), 0, e)));
        }
    }

    public Task<Void> delete() {
        File object = file();
        if (!object.isFile())
            return Tasks.forException(notFound());
        object.delete();
        return Tasks.forResult(null);
    }

    /**
     * The first maxResults files of this folder by name; sub-folders are not items.
     */
    public Task<ListResult> list(int maxResults) {
        // Any maxResults is taken as given, unlike Firebase Storage, which rejects values below 1
        // or above 1000.
        List<StorageReference> items = new ArrayList<>();
        File[] files = file().listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files)
                if (items.size() < maxResults)
                    items.add(child(file.getName()));
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<ListResult> listAll() {
        return list(Integer.MAX_VALUE);
    }

    public Task<StorageMetadata> getMetadata() {
        File object = file();
        if (!object.isFile())
            return Tasks.forException(notFound());
        return Tasks.forResult(new StorageMetadata(object.lastModified()));
    }

    private File file() {
        return new File(FirebaseStorage.bucketRoot(), path);
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location: " + path, 404, null);
    }
}
