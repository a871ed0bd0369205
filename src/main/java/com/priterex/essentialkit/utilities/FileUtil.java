/*
 * Manages files in the app's cache directory. getLocalFile is the single path rule, so a Uri from
 * createLocalCacheFileUri and a File from getLocalFile with the same names point at one file.
 * createLocalCacheFileUri may write bytes and exposes the file through the app's FileProvider, and
 * limitImageToMaxResolution shrinks an image in place. Write failures are logged, not thrown.
 */
package com.priterex.essentialkit.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    /**
     * The FileProvider Uri of <cache>/<dirName>/<fileName>. Writes the first length bytes of data
     * into the file when data is given.
     */
    public static Uri createLocalCacheFileUri(Context context, byte[] data, int length, String dirName, String fileName) {
        File file = getLocalFile(context, dirName, fileName);
        // Creates the subfolder on first use, so the stream below can open the file.
        file.getParentFile().mkdirs();
        if (data != null) {
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data, 0, length);
            } catch (IOException e) {
                Logger.error("Failed writing " + file + " : " + e.getMessage());
            }
        }
        // The authority must match the app's declared provider; getUriForFile throws for a file
        // outside that provider's configured roots.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static File getLocalFile(Context context, String dirName, String fileName) {
        return new File(new File(context.getCacheDir(), dirName), fileName);
    }

    /**
     * Scales the image in file down so that its longer side is maxSize, keeping the aspect ratio.
     * A smaller image is left as it is.
     */
    public static void limitImageToMaxResolution(Context context, int maxSize, Uri uri, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the size without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int longerSide = Math.max(options.outWidth, options.outHeight);
        // Equality counts as within the limit: a 1024-pixel side with maxSize 1024 is not
        // re-encoded.
        if (longerSide <= maxSize) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // Integer math, for example 2048x1536 with maxSize 1024: 2048*1024/2048 = 1024 and
        // 1536*1024/2048 = 768.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, options.outWidth * maxSize / longerSide, options.outHeight * maxSize / longerSide, true);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Always re-encodes as JPEG at quality 90, whatever the source format, overwriting the
            // file.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            Logger.error("Failed limiting " + uri + " : " + e.getMessage());
        }
    }
}
