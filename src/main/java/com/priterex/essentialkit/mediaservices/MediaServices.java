/*
 * Media feature bound to one Activity: each public operation first asks for the runtime permission
 * it needs, and only once that is granted does it open the camera, open a picker or write bytes
 * into MediaStore. Results always come back through listener callbacks. Camera capture and
 * selection both go through ConnectorFragment.launchForResult and wrap the returned URIs in
 * AssetMediaContent. Selected items take a persistable read grant, while captured files do not.
 * Saving runs on a background executor: from Android Q onward it uses RELATIVE_PATH and
 * IS_PENDING, and below Q it uses an absolute public path in DATA. The status getters query
 * permissions without prompting.
 */
package com.priterex.essentialkit.mediaservices;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.FileUtil;
import com.priterex.essentialkit.utilities.IntentUtil;
import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.PermissionStatus;
import com.priterex.essentialkit.utilities.PermissionUtil;
import com.priterex.essentialkit.utilities.StringUtil;
import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.priterex.essentialkit.utilities.common.ConnectorFragment;
import com.priterex.essentialkit.utilities.common.ErrorInfo;
import com.priterex.essentialkit.utilities.common.annotations.RunOnUiThread;
import com.priterex.essentialkit.utilities.common.interfaces.IFeature;
import com.priterex.essentialkit.utilities.common.interfaces.IFragmentResultListener;
import com.priterex.essentialkit.utilities.defines.CommonDefines;
import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServices implements IFeature {
    /**
     * Used only for captured images, which are limited to this resolution before being handed
     * back. Captured video is not resized.
     */
    private final int MAX_IMAGE_SIZE = 1024;

    private Activity context;

    /**
     * Constructor
     */
    public MediaServices(Activity context) {
        this.context = context;
    }

    /**
     * Builds the path <public directory for the MIME type>/<appName>/<fileName>, creating the app
     * subfolder if needed. For example, "image/png", "MyApp" and "1.png" give
     * Pictures/MyApp/1.png. Returns null when there is no public directory, and the caller then
     * leaves DATA unset.
     */
    private File getLegacyTargetPath(String mimeType, String appName, String fileName) {
        // Used below Android Q
        File externalStorageVolume = Environment.getExternalStoragePublicDirectory(getRootDirectoryForMimeType(mimeType));
        if (externalStorageVolume == null) {
            return null;
        }

        File targetSubDirectory = new File(externalStorageVolume.getAbsolutePath(), appName);
        if (!targetSubDirectory.exists()) {
            targetSubDirectory.mkdirs();
        }
        return new File(targetSubDirectory, fileName);
    }

    /**
     * Picks the collection by MIME prefix: "image/jpeg" goes to Images, "video/mp4" to Video and
     * "audio/mpeg" to Audio. From Q onward these use the primary external volume. Anything else,
     * such as "application/pdf", goes to the external Files collection on every version.
     */
    private Uri getMediaStoreContentUri(String mimeType) {
        Uri targetAssetUri;
        if (mimeType.startsWith("image")) {
            targetAssetUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("video")) {
            targetAssetUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("audio")) {
            targetAssetUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            targetAssetUri = MediaStore.Files.getContentUri("external");
        }
        return targetAssetUri;
    }

    /**
     * Uses the same prefix rules as the collection choice, so "application/pdf" lands in Documents
     * and "audio/mpeg" in Music.
     */
    private String getRootDirectoryForMimeType(String mimeType) {
        if (mimeType.startsWith("image")) {
            return Environment.DIRECTORY_PICTURES;
        } else if (mimeType.startsWith("video")) {
            return Environment.DIRECTORY_MOVIES;
        } else if (mimeType.startsWith("audio")) {
            return Environment.DIRECTORY_MUSIC;
        } else {
            return Environment.DIRECTORY_DOCUMENTS;
        }
    }

    /**
     * A storage permission is named only below Q; from Q onward this returns null. The write
     * permission below follows the same rule.
     */
    private String getGalleryReadPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Manifest.permission.READ_EXTERNAL_STORAGE : null;
    }

    private String getGalleryWritePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
    }

    /**
     * Any status other than Authorized or Denied becomes NotDetermined. The gallery converter
     * below works the same way.
     */
    private CameraAccessStatus convertPermissionStatusToCameraAccessStatus(PermissionStatus permissionStatus) {
        if (permissionStatus == PermissionStatus.Authorized) {
            return CameraAccessStatus.Authorized;
        }
        if (permissionStatus == PermissionStatus.Denied) {
            return CameraAccessStatus.Denied;
        }
        return CameraAccessStatus.NotDetermined;
    }

    private GalleryAccessStatus convertPermissionStatusToGalleryAccessStatus(PermissionStatus permissionStatus) {
        if (permissionStatus == PermissionStatus.Authorized) {
            return GalleryAccessStatus.Authorized;
        }
        if (permissionStatus == PermissionStatus.Denied) {
            return GalleryAccessStatus.Denied;
        }
        return GalleryAccessStatus.NotDetermined;
    }

    /**
     * Only Denied or Authorized can come out of a request; NotDetermined comes only from the
     * status getters.
     */
    private void requestCameraAccess(String rationale, IMediaServices.IRequestCameraAccessListener listener) {
        PermissionUtil.requestPermission(context, Manifest.permission.CAMERA, rationale, new IPermissionRequestCallback() {
            @Override
            public void onPermissionDeny() {
                listener.onComplete(CameraAccessStatus.Denied);
            }

            @Override
            public void onPermissionGrant() {
                listener.onComplete(CameraAccessStatus.Authorized);
            }
        });
    }

    private void requestMediaReadAccess(String rationale, IMediaServices.IRequestGalleryAccessListener listener) {
        PermissionUtil.requestPermission(context, getGalleryReadPermission(), rationale, new IPermissionRequestCallback() {
            @Override
            public void onPermissionDeny() {
                listener.onComplete(GalleryAccessStatus.Denied);
            }

            @Override
            public void onPermissionGrant() {
                listener.onComplete(GalleryAccessStatus.Authorized);
            }
        });
    }

    private void requestMediaWriteAccess(String rationale, IMediaServices.IRequestGalleryAccessListener listener) {
        PermissionUtil.requestPermission(context, getGalleryWritePermission(), rationale, new IPermissionRequestCallback() {
            @Override
            public void onPermissionDeny() {
                listener.onComplete(GalleryAccessStatus.Denied);
            }

            @Override
            public void onPermissionGrant() {
                listener.onComplete(GalleryAccessStatus.Authorized);
            }
        });
    }

    /**
     * Inserts a MediaStore entry, streams the bytes into it, then publishes it. The listener gets
     * exactly one outcome: failure when the insert returns null, failure when the copy throws,
     * otherwise success.
     */
    private void saveToMediaStore(byte[] bytes, String mimeType, String appName, String fileName, IMediaServices.IMediaContentSaveListener listener) {
        long timeNow = System.currentTimeMillis();
        // The extension comes from the MIME type; for example, "image/png" gives "png". An unknown
        // type falls back to "txt".
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (ext == null) {
            ext = "txt";
        }

        // With a name such as "photo" and type "image/png" the display name is "photo.png". An
        // empty name gives the current milliseconds with no extension, taken from a second clock
        // read rather than timeNow.
        String displayName  = StringUtil.isNullOrEmpty(fileName) ? String.valueOf(System.currentTimeMillis()) : fileName + "." + ext;
        // An empty appName falls back to the application's name, which becomes the subfolder on
        // every version.
        appName = StringUtil.isNullOrEmpty(appName) ? ApplicationUtil.getApplicationName(context) : appName;

        // Add content values - file name, mime type, relative path (Q)
        ContentValues values = new ContentValues();
        // These Images keys are the shared media column names, so the same values serve the video,
        // audio and file collections.
        values.put(MediaStore.Images.Media.TITLE, displayName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // While IS_PENDING is 1 the entry stays hidden from other apps, until the finally
            // block sets it back to 0.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            // For example, "video/mp4" with appName "MyApp" gives "Movies/MyApp".
            String relativePath = getRootDirectoryForMimeType(mimeType) + "/" + appName;
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        } else {
            File targetAbsolutePath = getLegacyTargetPath(mimeType, appName, displayName);
            if(targetAbsolutePath != null) {
                values.put(MediaStore.Images.Media.DATA, targetAbsolutePath.getAbsolutePath());
            }
        }

        // Update newly created image's corresponding data
        long time = timeNow / 1000;
        // The date columns hold seconds, so 5500 ms becomes 5.
        values.put(MediaStore.Images.Media.DATE_ADDED, time);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, time);

        // Fill the image on target file created by MediaStore
        Uri targetAssetUri = getMediaStoreContentUri(mimeType);
        ContentResolver contentResolver = context.getContentResolver();
        // A null result means no entry was created; nothing else has been written yet, so the
        // method can return right away.
        Uri targetUri = contentResolver.insert(targetAssetUri, values);
        Logger.debug("Target Asset Uri : " + targetUri);
        if (targetUri == null) {
            listener.onFailure(new ErrorInfo(MediaServicesErrorCode.Unknown, "Failed creating media store entry"));
            return;
        }

        // The targets are closed when the copy ends, also when it fails.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             ParcelFileDescriptor targetDescriptor = contentResolver.openFileDescriptor(targetUri, "w");
             FileOutputStream fos = new FileOutputStream(targetDescriptor.getFileDescriptor())) {
            // Copies in 2048-byte chunks until read returns -1. Empty input writes nothing and
            // leaves a zero-length entry.
            byte[] buffer = new byte[2048];
            int len;
            while( (len = bis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // The unfinished entry is deleted and the failure is reported; onSuccess is skipped, but
            // the finally block still runs afterwards.
            contentResolver.delete(targetUri, null, null);
            listener.onFailure(new ErrorInfo(MediaServicesErrorCode.Unknown, e.getMessage()));
            return;
        } finally {
            // Clear the values
            values.clear();
            // The values are cleared first so this update only resets IS_PENDING, which publishes
            // the entry; after a failure it finds no entry. The scan request runs on both success
            // and failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                contentResolver.update(targetUri, values, null, null);
            }
            MediaScannerConnection.scanFile(context, new String[] { targetUri.toString() }, null, null);
        }
        // Reached only when the copy finished without throwing. The call runs on the executor
        // thread, not the UI thread.
        listener.onSuccess();
    }

    /**
     * The camera writes into a cache file named after fileName, for example "shot" becomes
     * "shot.jpg" for Image or "shot.mp4" for Video. The result is judged by whether that file
     * exists, not by the returned intent.
     */
    private void captureFromCamera(MediaCaptureType captureType, String title, String fileName, IMediaServices.IMediaContentCaptureListener listener) {
        // Generate payload
        String assetFilePath = fileName + (captureType == MediaCaptureType.Image ? ".jpg" : ".mp4");
        Uri uriForCache = FileUtil.createLocalCacheFileUri(context, null, 0, CommonDefines.SHARING_DIR, assetFilePath);

        // Opening camera with intent and waiting for the response
        Intent cameraIntent = IntentUtil.getCameraIntent(context, uriForCache, captureType == MediaCaptureType.Video);
        // A null camera intent reports failure at once and launches nothing.
        if(cameraIntent != null) {
            ConnectorFragment.launchForResult(context, cameraIntent, new IFragmentResultListener() {
                @Override
                public void onResult(int resultCode, Intent resultIntent, boolean isFinalResponse) {
                    // This is looked up by the same directory and name used to build the URI given
                    // to the camera, so it names the file the camera should have written.
                    File targetFileDestination = FileUtil.getLocalFile(context, CommonDefines.SHARING_DIR, assetFilePath);
                    // Failure covers three cases: a result that is not OK, a response that is not
                    // final, or no file written.
                    if (resultCode != Activity.RESULT_OK || !isFinalResponse || !targetFileDestination.exists()) {
                        if (listener != null) {
                            listener.onFailure(new ErrorInfo(MediaServicesErrorCode.Unknown, "Failed capturing image from camera"));
                        }
                        return;
                    }

                    // Check resolution
                    if(captureType == MediaCaptureType.Image) {
                        FileUtil.limitImageToMaxResolution(context, MAX_IMAGE_SIZE, uriForCache, targetFileDestination);
                    }
                    Logger.debug("onResult : " + uriForCache + " Result : " + resultCode + " Data : " + resultIntent);
                    Logger.debug("onResult(targetFileDestination) : " + targetFileDestination);
                    if(listener != null) {
                        // False because the cache file belongs to this app; no persistable grant
                        // is taken on it.
                        listener.onSuccess(new AssetMediaContent(context, uriForCache, false));
                    }
                }
            });
        }  else if(listener != null) {
            listener.onFailure(new ErrorInfo(MediaServicesErrorCode.Unknown, "Failed capturing image from camera"));
        }
    }

    /**
     * Opens PhotoPickerActivity with the MIME type and the selection limit as extras, and reads
     * the chosen URIs back from its result.
     */
    private void selectImageOrVideoMediaContent(String mimeType, int maxSelectionCount, IMediaServices.IMediaContentSelectionListener listener) {
        Intent pickerIntent = new Intent(context, PhotoPickerActivity.class);
        pickerIntent.putExtra(PhotoPickerActivity.MIME_TYPE, mimeType);
        pickerIntent.putExtra(PhotoPickerActivity.MAX_SELECTION, maxSelectionCount);

        ConnectorFragment.launchForResult(context, pickerIntent, new IFragmentResultListener() {
            @Override
            public void onResult(int resultCode, Intent resultIntent, boolean isFinalResponse) {
                if (resultCode != Activity.RESULT_OK || !isFinalResponse) {
                    listener.onFailure(new ErrorInfo(MediaServicesErrorCode.Unknown, "Failed getting media content!"));
                    return;
                }

                // The "uris" key matches the extra that PhotoPickerActivity sets. A null or empty
                // list still reaches onSuccess, as an empty list.
                List<Uri> pickedMediaUris = resultIntent.getParcelableArrayListExtra("uris");
                ArrayList<MediaContentBase> mediaContentList = new ArrayList<>();
                if (pickedMediaUris != null && !pickedMediaUris.isEmpty()) {
                    // Create and add media content
                    for (Uri uri : pickedMediaUris) {
                        // True makes each item take a persistable read grant in its constructor,
                        // which it holds until its first copy or load.
                        mediaContentList.add(new AssetMediaContent(context, uri, true));
                    }
                }
                listener.onSuccess(mediaContentList);
            }
        });
    }

    private void selectAnyMediaContent(String title, String mimeType, int maxSelectionCount, IMediaServices.IMediaContentSelectionListener listener) {
        Intent documentOpenIntent = IntentUtil.getOpenDocumentIntent(mimeType, maxSelectionCount);
        ConnectorFragment.launchForResult(context, documentOpenIntent, new IFragmentResultListener() {
            @Override
            public void onResult(int resultCode, Intent resultIntent, boolean isFinalResponse) {
                if (resultCode != Activity.RESULT_OK || !isFinalResponse) {
                    if(listener != null) {
                        listener.onFailure(new ErrorInfo(MediaServicesErrorCode.Unknown, "Failed getting image from gallery!"));
                    }
                    return;
                }
                // A multi-item result carries ClipData; when that is missing or empty, the single
                // URI in getData is used instead.
                ClipData clipData = resultIntent.getClipData();

                ArrayList<MediaContentBase> mediaContentList = new ArrayList<>();
                if(clipData != null && clipData.getItemCount() > 0) {
                    // Create and add media contents
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri assetUri = clipData.getItemAt(i).getUri();
                        mediaContentList.add(new AssetMediaContent(context, assetUri, true));
                    }
                } else {
                    mediaContentList.add(new AssetMediaContent(context, resultIntent.getData(), true));
                }
                if(listener != null) {
                    listener.onSuccess(mediaContentList);
                }
            }
        });
    }

    /**
     * Public API
     */
    @RunOnUiThread
    public void captureMediaContent(MediaCaptureType captureType, String title, String fileName, IMediaServices.IMediaContentCaptureListener listener) {
        // Capture starts only after the camera permission callback reports Authorized; otherwise
        // the listener gets PermissionNotAvailable.
        requestCameraAccess("Need camera to capture content", new IMediaServices.IRequestCameraAccessListener() {
            @Override
            public void onComplete(CameraAccessStatus status) {
                if (status == CameraAccessStatus.Authorized) {
                    captureFromCamera(captureType, title, fileName, listener);
                } else {
                    listener.onFailure(new ErrorInfo(MediaServicesErrorCode.PermissionNotAvailable, "Camera access denied"));
                }
            }
        });
    }

    @RunOnUiThread
    public void selectMediaContent(String title, String mimeType, int maxSelection, IMediaServices.IMediaContentSelectionListener listener) {
        requestMediaReadAccess("Need read access to access media", new IMediaServices.IRequestGalleryAccessListener() {
            @Override
            public void onComplete(GalleryAccessStatus status) {
                if (status == GalleryAccessStatus.Authorized) {
                    if (mimeType != null && (mimeType.startsWith("image") || mimeType.startsWith("video"))) {
                        selectImageOrVideoMediaContent(mimeType, maxSelection, listener);
                    } else {
                        selectAnyMediaContent(title, mimeType, maxSelection, listener);
                    }
                } else {
                    listener.onFailure(new ErrorInfo(MediaServicesErrorCode.PermissionNotAvailable, "Media read access denied"));
                }
            }
        });
    }

    @RunOnUiThread
    public void saveMediaContent(BytesWrapper data, String mimeType, String path, String fileNameWithoutExt, IMediaServices.IMediaContentSaveListener listener) {
        requestMediaWriteAccess("Need write access to media storage", new IMediaServices.IRequestGalleryAccessListener() {
            @Override
            public void onComplete(GalleryAccessStatus status) {
                if (status == GalleryAccessStatus.Authorized) {
                    // The write runs off the UI thread, on a new single-thread executor for each
                    // call, which ends its thread once the write is done.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // data.getBytes() is called inside the task, so the byte array is also read on
                    // the executor thread.
                    executor.execute(() -> saveToMediaStore(data.getBytes(), mimeType, path, fileNameWithoutExt, listener));
                    executor.shutdown();
                } else {
                    listener.onFailure(new ErrorInfo(MediaServicesErrorCode.PermissionNotAvailable, "Media storage write access denied"));
                }
            }
        });
    }

    /**
     * These getters only read the current permission state and never prompt. The two gallery
     * getters use the version-dependent permission names above.
     */
    public CameraAccessStatus getCameraAccessStatus() {
        return convertPermissionStatusToCameraAccessStatus(PermissionUtil.getPermissionStatus(context, Manifest.permission.CAMERA));
    }

    public GalleryAccessStatus getGalleryReadAccessStatus() {
        return convertPermissionStatusToGalleryAccessStatus(PermissionUtil.getPermissionStatus(context, getGalleryReadPermission()));
    }

    public GalleryAccessStatus getGalleryReadWriteAccessStatus() {
        return convertPermissionStatusToGalleryAccessStatus(PermissionUtil.getPermissionStatus(context, getGalleryWritePermission()));
    }

    @Override
    public String getFeatureName() {
        return "Media Services";
    }
}
