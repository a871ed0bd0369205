/*
 * Turns two intent extras into an androidx visual media picker request, launches the picker, and
 * finishes with the chosen URIs. The URIs are returned as a "uris" ArrayList extra with RESULT_OK.
 * A cancelled pick, an empty pick, a back press or a missing intent instead finish with
 * RESULT_CANCELED and a null list. The result launcher is registered on every onCreate so that a
 * recreated instance still receives the result of a picker that is already open.
 */
package com.priterex.essentialkit.mediaservices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerActivity extends AppCompatActivity {

    /**
     * The caller writes these extra keys; launchRequiredIntent reads them, using 1 when
     * MAX_SELECTION is absent.
     */
    public static final String MIME_TYPE = "mime_type";
    public static final String MAX_SELECTION = "max_selection";

    // Set when onCreate restores from saved state: the picker that the earlier instance launched is
    // still showing, and its result comes back to this one.
    private boolean isPickerPending;

    /**
     * Null picks RESULT_CANCELED and anything else RESULT_OK, even an empty list. The list is
     * copied into an ArrayList because that is the type the Parcelable list extra takes.
     */
    private void finishActivityWithResult(List<Uri> pickedMediaUris) {
        Intent resultIntent = new Intent();

        // Add the picked media uris to the result
        resultIntent.putParcelableArrayListExtra("uris", pickedMediaUris != null ? new ArrayList<>(pickedMediaUris) : null);
        setResult(pickedMediaUris != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultIntent);

        finish();
        // Zero animations make the activity close without a visible transition.
        overridePendingTransition(0, 0);
    }

    /**
     * A limit of exactly 1 uses the single-pick contract, wrapping its one URI in a list; any
     * other value uses the multi-pick contract with that limit. Both paths hand null to the
     * callback when nothing was picked.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> getPickMultipleVisualMediaRequestLauncher(int maxSelectCount, ActivityResultCallback<List<Uri>> callback) {
        ActivityResultLauncher<PickVisualMediaRequest> launcher;

        // Registers a photo picker activity launcher in single or multi select mode.
        if(maxSelectCount == 1) {
            launcher =  registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(uri);
                    callback.onActivityResult(uris);
                } else {
                    Logger.debug("No media selected");
                    callback.onActivityResult(null);
                }
            });
        } else {
            ActivityResultContracts.PickMultipleVisualMedia multipleVisualMedia = new ActivityResultContracts.PickMultipleVisualMedia(maxSelectCount);
            launcher = registerForActivityResult(multipleVisualMedia, uris -> {
                if(!uris.isEmpty()) {
                    Logger.debug("Number of items selected: " + uris.size());
                    // If the picker returns more URIs than the limit, the list is trimmed: with a
                    // limit of 3 and 5 returned, only the first 3 are kept.
                    callback.onActivityResult(uris.size() > maxSelectCount ? uris.subList(0 , maxSelectCount) : uris);
                } else {
                    Logger.debug("No media selected");
                    callback.onActivityResult(null);
                }
            });
        }

        return launcher;
    }

    private PickVisualMediaRequest getPickVisualMediaRequest(String mimeType) {
        MediaSelectionType mediaSelectionType;

        // Null or an "image" prefix selects images, a wildcard type selects both; any other mime
        // type selects video.
        if(mimeType == null || mimeType.startsWith("image")) {
            mediaSelectionType = MediaSelectionType.Image;
        } else if(mimeType.startsWith("*")) {
            mediaSelectionType = MediaSelectionType.ImageAndVideo;
        } else {
            mediaSelectionType = MediaSelectionType.Video;
        }

        PickVisualMediaRequest.Builder pickVisualMediaRequestBuilder = new PickVisualMediaRequest.Builder();
        if( !StringUtil.isNullOrEmpty(mimeType) && !mimeType.contains("/*")) {
            pickVisualMediaRequestBuilder.setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType(mimeType));
        } else {
            switch (mediaSelectionType) {
                case Image:
                    pickVisualMediaRequestBuilder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
                    break;
                case Video:
                    pickVisualMediaRequestBuilder.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE);
                    break;
                case ImageAndVideo:
                    pickVisualMediaRequestBuilder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE);
                    break;
                default:
                    Logger.error("Invalid case : " + mediaSelectionType);
                    break;
            }
        }
        return pickVisualMediaRequestBuilder.build();
    }

    private void launchPhotoPicker(int maxSelectionCount, String mimeType) {
        ActivityResultLauncher<PickVisualMediaRequest> launcher = getPickMultipleVisualMediaRequestLauncher(maxSelectionCount, new ActivityResultCallback<List<Uri>>() {
            @Override
            public void onActivityResult(List<Uri> uris) {
                if (uris != null) {
                    Logger.debug("Number of items selected: " + uris.size());
                }
                finishActivityWithResult(uris);
            }
        });
        // The launcher is registered either way, because a restored instance must have its
        // callback in place to receive the result of a picker that is already showing.
        if(!isPickerPending) {
            launcher.launch(getPickVisualMediaRequest(mimeType));
        }
    }

    /**
     * Without a launching intent the activity finishes at once with a cancelled result and no
     * picker is shown.
     */
    private void launchRequiredIntent() {
        Intent intent = getIntent();
        if(intent == null) {
            finishActivityWithResult(null);
            return;
        }

        // Get parameters
        int maxSelectCount = intent.getIntExtra(MAX_SELECTION, 1);
        String mimeType = intent.getStringExtra(MIME_TYPE);

        // Start the process
        launchPhotoPicker(maxSelectCount, mimeType);
    }

    /**
     * Override functions
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back press finishes with a cancelled result rather than leaving the activity
                // open with no result set.
                finishActivityWithResult(null);
            }
        });

        // The launcher is registered on every onCreate, but the picker is launched only on the first.
        isPickerPending = savedInstanceState != null;
        // The flag must be set before this call, because launchPhotoPicker reads it to decide
        // whether to launch.
        launchRequiredIntent();
    }
}
