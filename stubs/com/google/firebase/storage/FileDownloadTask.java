// Stand-in for Firebase Storage: FileDownloadTask. Downloads the object over HTTP from the stand-in server into
// the given file on a background thread. The server's base address is the system property radarbot.server
// (default http://127.0.0.1:8765); gs://BUCKET/PATH is fetched from BASE/storage/BUCKET/PATH. HTTP 404 fails with
// ERROR_OBJECT_NOT_FOUND; an unreachable server is retried (once a second) until the retry time is spent, then
// fails with ERROR_RETRY_LIMIT_EXCEEDED.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    FileDownloadTask(String bucket, String path, File destination, long maxRetryMillis) {
        String base = System.getProperty("radarbot.server", "http://127.0.0.1:8765");
        String url = base + "/storage/" + bucket + "/" + path;
        new Thread(() -> download(url, destination, maxRetryMillis), "FileDownloadTask").start();
    }

    private void download(String url, File destination, long maxRetryMillis) {
        long deadline = System.currentTimeMillis() + maxRetryMillis;
        while (true) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    finish(null, new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, status, "Object does not exist at location.", null));
                } else if (status != HttpURLConnection.HTTP_OK) {
                    // Every status other than 200 and 404 becomes ERROR_UNKNOWN here, while the
                    // real SDK maps codes such as 401 and 403 to authentication and authorization
                    // errors.
                    finish(null, new StorageException(StorageException.ERROR_UNKNOWN, status, "An unknown error occurred.", null));
                } else {
                    long total = connection.getContentLengthLong();
                    long done = 0;
                    byte[] buffer = new byte[64 * 1024];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            progress(new TaskSnapshot(done, total));
                        }
                    }
                    finish(new TaskSnapshot(done, total), null);
                }
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() >= deadline) {
                    finish(null, new StorageException(StorageException.ERROR_RETRY_LIMIT_EXCEEDED, 0, "The operation retry limit has been exceeded.", e));
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    finish(null, new StorageException(StorageException.ERROR_UNKNOWN, 0, "Interrupted.", ie));
                    return;
                }
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }
}
