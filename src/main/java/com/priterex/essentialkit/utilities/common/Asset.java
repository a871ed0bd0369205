/*
 * Wraps a Uri and reads its content through the context's content resolver, either streamed into a
 * file named after the content's mime type or collected into memory. Instances come only from
 * Builder. copy and load share readInto and report through their listeners on the calling thread
 * rather than throwing.
 */
package com.priterex.essentialkit.utilities.common;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.priterex.essentialkit.utilities.common.interfaces.ICopyAssetListener;
import com.priterex.essentialkit.utilities.common.interfaces.ILoadAssetListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content behind a Uri, read through the content resolver.
 */
public class Asset {
    private final Context context;
    private final Uri uri;

    private Asset(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public String getUri() {
        return uri.toString();
    }

    public String getMimeType() {
        // May be null when the resolver knows no type for the Uri.
        return context.getContentResolver().getType(uri);
    }

    /**
     * Copies the content to <dirPath>/<fileNameWithoutExt>.<extension of its mime type>.
     */
    public void copy(String dirPath, String fileNameWithoutExt, ICopyAssetListener listener) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType());
        // For example, image/png with name copy gives copy.png; with no known extension the bare
        // name is used.
        File file = new File(dirPath, ext == null ? fileNameWithoutExt : fileNameWithoutExt + "." + ext);
        file.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(file)) {
            readInto(stream);
        } catch (Exception e) {
            // Any failure to open the source or the target is reported once, and onSuccess is then
            // skipped.
            listener.onFailure(new ErrorInfo(e.getMessage()));
            return;
        }
        listener.onSuccess(file.getAbsolutePath());
    }

    public void load(ILoadAssetListener listener) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            readInto(stream);
        } catch (Exception e) {
            // Unlike copy, load reports only the message string, not an ErrorInfo.
            listener.onFailure(e.getMessage());
            return;
        }
        // The whole content is held in memory before the listener sees it.
        listener.onSuccess(new BytesWrapper(stream.toByteArray()));
    }

    private void readInto(OutputStream stream) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            // Copies in 8 KB chunks; the try-with-resources closes the input even when a write
            // throws.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) > 0) {
                stream.write(buffer, 0, len);
            }
        }
    }

    public static class Builder {
        private final Context context;
        /**
         * Stays null until withUri is called; build does not check it.
         */
        private Uri uri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Asset build() {
            return new Asset(context, uri);
        }
    }
}
