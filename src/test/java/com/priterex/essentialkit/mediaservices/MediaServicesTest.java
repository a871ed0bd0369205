/*
 * Robolectric tests drive MediaServices through the shadowed Android framework. Permission
 * dialogs, camera and picker activities are played by feeding results back into shadow activities,
 * and the main looper is idled so that fragment transactions and callbacks run. Answer collects
 * whichever callback fires, and helpers build cache files and clip data. setUp resets
 * FileProvider's cache and builds a fresh activity and MediaServices, so no state carries from one
 * test into the next.
 */
package com.priterex.essentialkit.mediaservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.priterex.essentialkit.stubs.MediaStoreProvider;
import com.priterex.essentialkit.utilities.FileUtil;
import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.priterex.essentialkit.utilities.common.ErrorInfo;
import com.priterex.essentialkit.utilities.defines.CommonDefines;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaServicesTest {
    /**
     * Content checked byte for byte after saving and reading; the mime types the tests see come
     * from file names and arguments, not from these bytes.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

    private Activity activity;
    private MediaServices mediaServices;

    /**
     * Takes every listener's answer, so each test reads what came back.
     */
    static class Answer implements IMediaServices.IMediaContentCaptureListener, IMediaServices.IMediaContentSelectionListener,
            IMediaServices.IMediaContentSaveListener, IMediaServices.IMediaContentPathCallback, IMediaServices.IMediaContentRawDataCallback {
        /**
         * Counted down by every callback, so the background save can be awaited.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds whatever the success callback carried: content, a list, true, a path or bytes.
         */
        Object value;
        String mimeType;
        ErrorInfo error;
        /**
         * Recorded so the test can join the failing thread before checking for crashes.
         */
        Thread thread;

        public void onSuccess(MediaContentBase mediaContent) { value = mediaContent; done.countDown(); }
        public void onSuccess(List<MediaContentBase> mediaContents) { value = mediaContents; done.countDown(); }
        public void onSuccess() { value = true; done.countDown(); }
        public void onSuccess(String path) { value = path; done.countDown(); }
        public void onSuccess(BytesWrapper data, String mimeType) { value = data.getBytes(); this.mimeType = mimeType; done.countDown(); }
        public void onFailure(ErrorInfo errorInfo) { error = errorInfo; thread = Thread.currentThread(); done.countDown(); }
    }

    /**
     * A media store that creates no rows, as when storage is unavailable.
     */
    public static class FullMediaStore extends MediaStoreProvider {
        /**
         * Returning null from insert plays a media store that refuses the new row.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, while every test has a data folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() brings the activity to resumed, so fragments can be added to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        mediaServices = new MediaServices(activity);
        // Robolectric's MimeTypeMap starts empty; these mappings let FileProvider and Asset.copy
        // turn .png and .jpg names into types and back.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
    }

    /**
     * Idling first lets pending fragment commits run and start their activity.
     */
    private ShadowActivity.IntentForResult nextRequest(Activity host) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started, which several tests assert.
        return shadowOf(host).getNextStartedActivityForResult();
    }

    private void reply(Activity host, ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // Delivers the result to the started intent, then idles so the fragment's callback runs.
        shadowOf(host).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the system's permission dialog.
     */
    private void answerCameraRequest(int grantResult) {
        // Granting before replying makes later self-checks agree with the reported result.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // A permission request appears as an activity started for a result; its name and result
        // extras become onRequestPermissionsResult.
        reply(activity, nextRequest(activity), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grantResult }));
    }

    private Intent clip(Uri... uris) {
        // Needs at least one Uri: the first creates the ClipData and the rest are added, as
        // multiple picks arrive this way.
        ClipData clipData = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clipData.addItem(new ClipData.Item(uris[i]));
        }
        Intent intent = new Intent();
        intent.setClipData(clipData);
        return intent;
    }

    private Uri cacheFile(String fileName, byte[] data) {
        // Writes the whole array under the shared cache folder and returns its FileProvider Uri.
        return FileUtil.createLocalCacheFileUri(activity, data, data.length, CommonDefines.SHARING_DIR, fileName);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void accessStatusFollowsTheUsersAnswers() {
        // Before any request no refusal is stored, so the status is NotDetermined.
        assertEquals(CameraAccessStatus.NotDetermined, mediaServices.getCameraAccessStatus());
        Answer answer = new Answer();
        mediaServices.captureMediaContent(MediaCaptureType.Image, "Camera", "photo", answer);
        // Refusing reports PermissionNotAvailable and launches no camera.
        answerCameraRequest(PackageManager.PERMISSION_DENIED);

        assertEquals(MediaServicesErrorCode.PermissionNotAvailable, answer.error.getCode());
        assertEquals("Camera access denied", answer.error.getDescription());
        assertNull(nextRequest(activity));
        // The refusal is now remembered, so the status reads Denied.
        assertEquals(CameraAccessStatus.Denied, mediaServices.getCameraAccessStatus());

        // With a rationale due, the request waits behind a dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        mediaServices.captureMediaContent(MediaCaptureType.Image, "Camera", "photo", answer);
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Need camera to capture content", shadowOf(rationale).getMessage());
        assertNull(nextRequest(activity));
        // Clicking OK dismisses the dialog, whose dismiss listener then starts the permission
        // request.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextRequest(activity).intent.getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(CameraAccessStatus.Authorized, mediaServices.getCameraAccessStatus());
        // Both gallery statuses are expected Authorized here with no gallery permission granted.
        assertEquals(GalleryAccessStatus.Authorized, mediaServices.getGalleryReadAccessStatus());
        assertEquals(GalleryAccessStatus.Authorized, mediaServices.getGalleryReadWriteAccessStatus());
        assertEquals("Media Services", mediaServices.getFeatureName());
    }

    @Test
    public void capturedPhotoIsLimitedTo1024Pixels() throws Exception {
        // Registers a camera activity so getCameraIntent resolves and returns an intent instead of
        // null.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // The DEFAULT category lets implicit intent resolution match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        Answer answer = new Answer();
        mediaServices.captureMediaContent(MediaCaptureType.Image, "Camera", "photo", answer);
        answerCameraRequest(PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult request = nextRequest(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The test writes the photo to the output Uri that the camera app would write to.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
            // Longer side 2048 should come back at 1024x768 under the 1024 limit.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        reply(activity, request, Activity.RESULT_OK, null);

        Answer data = new Answer();
        ((MediaContentBase) answer.value).AsRawMediaData(data);
        Bitmap photo = BitmapFactory.decodeByteArray((byte[]) data.value, 0, ((byte[]) data.value).length);
        assertEquals(1024, photo.getWidth());
        assertEquals(768, photo.getHeight());
        // image/jpeg is expected because the limit re-encodes as JPEG.
        assertEquals("image/jpeg", data.mimeType);

        // No permission answer is needed, since CAMERA was granted above.
        Answer cancelled = new Answer();
        mediaServices.captureMediaContent(MediaCaptureType.Image, "Camera", "photo", cancelled);
        // A cancelled capture reports a failure, not empty content.
        reply(activity, nextRequest(activity), Activity.RESULT_CANCELED, null);
        assertEquals("Failed capturing image from camera", cancelled.error.getDescription());
    }

    @Test
    public void captureFailsWithoutACameraApp() {
        // Permission is granted, but nothing resolves a video capture, so the failure is
        // immediate.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Answer answer = new Answer();
        mediaServices.captureMediaContent(MediaCaptureType.Video, "Camera", "clip", answer);
        assertEquals("Failed capturing image from camera", answer.error.getDescription());
        assertNull(nextRequest(activity));
    }

    @Test
    public void pickedImagesComeBackThroughThePhotoPicker() {
        Answer answer = new Answer();
        mediaServices.selectMediaContent("Pick", "image/*", 3, answer);
        ShadowActivity.IntentForResult request = nextRequest(activity);
        // Builds the picker from the intent MediaServices started, as the system would launch it.
        ActivityController<PhotoPickerActivity> picker = Robolectric.buildActivity(PhotoPickerActivity.class, request.intent).setup();
        ShadowActivity.IntentForResult photoPicker = nextRequest(picker.get());
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photoPicker.intent.getAction());
        // Recreating the picker must not launch a second photo picker request.
        picker.recreate();
        assertNull(nextRequest(picker.get()));
        // The picks return to the picker, whose own result is then relayed to the requesting
        // activity.
        reply(picker.get(), photoPicker, Activity.RESULT_OK, clip(Uri.parse("content://media/picker/1"), Uri.parse("content://media/picker/2")));
        reply(activity, request, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        assertEquals(2, ((List<?>) answer.value).size());
        // Each returned Uri is expected to get a persisted read grant.
        assertEquals(2, activity.getContentResolver().getPersistedUriPermissions().size());

        Answer back = new Answer();
        mediaServices.selectMediaContent("Pick", "video/mp4", 1, back);
        request = nextRequest(activity);
        picker = Robolectric.buildActivity(PhotoPickerActivity.class, request.intent).setup();
        // Backing out of the picker yields a result that MediaServices reports as a failure.
        picker.get().getOnBackPressedDispatcher().onBackPressed();
        reply(activity, request, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        assertEquals("Failed getting media content!", back.error.getDescription());

        picker = Robolectric.buildActivity(PhotoPickerActivity.class, new Intent().putExtra(PhotoPickerActivity.MIME_TYPE, "*/*")).setup();
        assertNull(nextRequest(picker.get()).intent.getType());
    }

    @Test
    public void pickedDocumentsComeBackFromTheDocumentPicker() {
        Answer answer = new Answer();
        // A non-media type goes to the document picker, and a count of 2 turns on multiple
        // selection.
        mediaServices.selectMediaContent("Pick", "application/pdf", 2, answer);
        ShadowActivity.IntentForResult request = nextRequest(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("application/pdf", request.intent.getType());
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        reply(activity, request, Activity.RESULT_OK, clip(Uri.parse("content://docs/1"), Uri.parse("content://docs/2")));
        assertEquals(2, ((List<?>) answer.value).size());

        Answer cancelled = new Answer();
        mediaServices.selectMediaContent("Pick", null, 1, cancelled);
        request = nextRequest(activity);
        assertEquals("*/*", request.intent.getType());
        reply(activity, request, Activity.RESULT_CANCELED, null);
        // Cancelled document selection reports its own message, distinct from the photo picker's.
        assertEquals("Failed getting image from gallery!", cancelled.error.getDescription());
    }

    private Map.Entry<Uri, ContentValues> save(String mimeType, String appName, String fileName) throws Exception {
        // Installs the test media store provider under MediaStore's authority so inserted rows can
        // be inspected.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Answer answer = new Answer();
        mediaServices.saveMediaContent(new BytesWrapper(PNG), mimeType, appName, fileName, answer);
        // The save completes off the test thread, so the test waits on the latch.
        assertTrue(answer.done.await(5, TimeUnit.SECONDS));
        assertEquals(true, answer.value);
        return mediaStore.rows.entrySet().iterator().next();
    }

    @Test
    public void savedBytesLandInTheMediaStore() throws Exception {
        Map.Entry<Uri, ContentValues> row = save("image/png", "MyApp", "shot");
        // The extension comes from the mime type, and images go under Pictures/<appName>.
        assertEquals("shot.png", row.getValue().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/MyApp", row.getValue().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING back at 0 means the row was published after writing.
        assertEquals(0, (int) row.getValue().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(PNG, read(row.getKey()));

        // Swaps in a store that refuses inserts, and records uncaught exceptions from other
        // threads.
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Answer refused = new Answer();
        mediaServices.saveMediaContent(new BytesWrapper(PNG), "image/png", "MyApp", "shot", refused);
        assertTrue(refused.done.await(5, TimeUnit.SECONDS));
        // Joining ensures any crash after the callback would already be recorded.
        refused.thread.join(5000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // A refused insert is reported with the Unknown code and no crash.
        assertEquals(MediaServicesErrorCode.Unknown, refused.error.getCode());
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void saveFallsBackToTheAppLabelAndTheDocumentsFolder() throws Exception {
        // An empty app name falls back to the app label, and a PDF goes to the Files collection
        // under Documents.
        Map.Entry<Uri, ContentValues> row = save("application/pdf", "", "doc");
        String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        assertTrue(row.getKey().toString().startsWith(MediaStore.Files.getContentUri("external").toString()));
        assertEquals("Documents/" + label, row.getValue().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void mediaContentIsCopiedToAFile() throws Exception {
        Answer answer = new Answer();
        new AssetMediaContent(activity, cacheFile("a.png", PNG), false).AsFilePath(activity.getFilesDir() + "/out", "copy", answer);
        File copy = new File((String) answer.value);
        // The extension comes from the image/png type of a.png.
        assertEquals("copy.png", copy.getName());
        assertArrayEquals(PNG, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void mediaContentIsReadAsRawDataAndReleasesItsGrant() {
        Answer answer = new Answer();
        // Passing true is expected to take a persisted permission on the Uri at construction.
        MediaContentBase content = new AssetMediaContent(activity, cacheFile("b.png", PNG), true);
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        content.AsRawMediaData(answer);
        assertArrayEquals(PNG, (byte[]) answer.value);
        assertEquals("image/png", answer.mimeType);
        // Reading raw data is expected to release that persisted permission.
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

        Answer unreadable = new Answer();
        Uri missing = cacheFile("c.png", PNG);
        // Deleting the file behind the Uri makes the read fail.
        FileUtil.getLocalFile(activity, CommonDefines.SHARING_DIR, "c.png").delete();
        new AssetMediaContent(activity, missing, false).AsRawMediaData(unreadable);
        // A failed read reports this fixed message.
        assertEquals("Failed to load media content", unreadable.error.getDescription());
    }
}
