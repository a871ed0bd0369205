/*
 * Wraps one content URI as media content that callers can receive either as a file copied to a
 * path of their choosing or as raw bytes with the asset's MIME type, both done through an Asset
 * built from that URI. If the constructor is asked for persistent access, it takes a persistable
 * read grant on the URI at once. The first copy or load to finish, whether it succeeds or fails,
 * releases that grant before it reports to the caller. Any later call runs without the grant.
 */
package com.priterex.essentialkit.mediaservices;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.priterex.essentialkit.utilities.common.Asset;
import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.priterex.essentialkit.utilities.common.ErrorInfo;
import com.priterex.essentialkit.utilities.common.interfaces.ICopyAssetListener;
import com.priterex.essentialkit.utilities.common.interfaces.ILoadAssetListener;

public class AssetMediaContent extends MediaContentBase {

    /*
        Variables
     */
    private final Asset asset;
    private boolean needsPersistentAccess;
    private final Context context;

    /*
        Constructor
     */
    public AssetMediaContent(Context context, Uri uri, boolean takePersistentUriPermission) {
        this.context = context;
        // The Asset keeps the URI, and cleanup reads it back from there as a string, so the
        // release targets the same URI that the grant was taken on.
        asset = new Asset.Builder(context).withUri(uri).build();
        needsPersistentAccess = takePersistentUriPermission;

        if(needsPersistentAccess) {
            // The platform throws here if no persistable grant was offered for this URI, so
            // construction fails with it.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /*
        Private API
     */
    private void cleanup() {
        // Releases only what the constructor took, once. Content built with false never holds a grant.
        if(needsPersistentAccess) {
            context.getContentResolver().releasePersistableUriPermission(Uri.parse(asset.getUri()), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            needsPersistentAccess = false;
        }
    }

    /*
        Public API
     */

    @Override
    public void AsFilePath(String filePath, String fileNameWithoutExt, IMediaServices.IMediaContentPathCallback callback) {
        asset.copy(filePath, fileNameWithoutExt, new ICopyAssetListener() {
            @Override
            public void onSuccess(String assetPath) {
                // On both branches cleanup runs before the caller's callback, so the grant is
                // already released by the time the result is delivered.
                cleanup();
                callback.onSuccess(assetPath);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                cleanup();
                callback.onFailure(errorInfo);
            }
        });
    }

    @Override
    public void AsRawMediaData(IMediaServices.IMediaContentRawDataCallback callback) {
        asset.load(new ILoadAssetListener() {
            @Override
            public void onSuccess(BytesWrapper bytes) {
                cleanup();
                callback.onSuccess(bytes, asset.getMimeType());
            }

            @Override
            public void onFailure(String errorMessage) {
                cleanup();
                // The loader's own message is dropped, and the caller always gets this fixed text.
                callback.onFailure(new ErrorInfo("Failed to load media content"));
            }
        });
    }
}
