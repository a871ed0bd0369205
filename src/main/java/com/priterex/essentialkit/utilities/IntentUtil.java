/*
 * Builds the intents the media features launch: camera capture into a given Uri, and the system
 * document picker.
 */
package com.priterex.essentialkit.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class IntentUtil {
    /**
     * The capture intent that writes to outputUri, or null when no app on the device can take it.
     */
    public static Intent getCameraIntent(Context context, Uri outputUri, boolean isVideo) {
        Intent intent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Lets the camera app read and write outputUri, a content Uri it otherwise could not
        // touch.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Returning null lets the caller fail at once instead of launching an intent nothing can
        // handle.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /**
     * A null mime type opens any type of document.
     */
    public static Intent getOpenDocumentIntent(String mimeType, int maxSelectionCount) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType != null ? mimeType : "*/*");
        // Multiple selection is on only when more than one item is wanted; a count of 0 or 1 means
        // a single pick.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectionCount > 1);
        return intent;
    }
}
