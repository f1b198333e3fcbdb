// Stand-in for Firebase Storage: StorageReference, the location of one object in a bucket.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /**
     * Joins the paths as given; the real child() also strips leading, trailing and doubled
     * slashes.
     */
    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(storage.bucket, path, destinationFile, storage.maxDownloadRetryTimeMillis);
    }
}
