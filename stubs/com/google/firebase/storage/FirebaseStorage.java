// Stand-in for Firebase Storage: FirebaseStorage for one gs:// bucket, whose objects the stand-in server serves
// (see FileDownloadTask).
package com.google.firebase.storage;

import android.net.Uri;

public class FirebaseStorage {
    final String bucket;
    long maxDownloadRetryTimeMillis = 600000;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(Uri.parse(url).getAuthority());
    }

    public void setMaxDownloadRetryTimeMillis(long maxTransferRetryMillis) {
        maxDownloadRetryTimeMillis = maxTransferRetryMillis;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
