package utils.common.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static String readText(File file) throws IOException {
        return readString(new FileInputStream(file));
    }

    public static String readAssetText(Context context, String assetPath) throws IOException {
        return readString(context.getAssets().open(assetPath));
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out, true);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * With closeBoth, both streams are closed, also when the copy fails.
     */
    public static void copyStream(InputStream in, OutputStream out, boolean closeBoth) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            if (closeBoth) {
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * Deletes the file, or the folder with all it holds. What can't be deleted stays.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
