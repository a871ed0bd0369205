/*
 * Groups the callback types through which media operations answer asynchronously instead of
 * returning values. Most pair onSuccess with an onFailure that carries an ErrorInfo, while the two
 * access listeners get a single onComplete with the resulting status. Captured and selected
 * content arrives as MediaContentBase, which is then read through the path and raw-data callbacks
 * declared here.
 */
package com.priterex.essentialkit.mediaservices;

import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.priterex.essentialkit.utilities.common.ErrorInfo;

import java.util.List;

/**
 * Listener types of MediaServices and its media content.
 */
public interface IMediaServices {
    interface IMediaContentPathCallback {
        void onSuccess(String path);
        void onFailure(ErrorInfo errorInfo);
    }

    interface IMediaContentRawDataCallback {
        /**
         * The mime type travels beside the bytes, which carry no type of their own.
         */
        void onSuccess(BytesWrapper data, String mimeType);
        void onFailure(ErrorInfo errorInfo);
    }

    interface IRequestCameraAccessListener {
        void onComplete(CameraAccessStatus status);
    }

    interface IRequestGalleryAccessListener {
        void onComplete(GalleryAccessStatus status);
    }

    interface IMediaContentSaveListener {
        void onSuccess();
        void onFailure(ErrorInfo errorInfo);
    }

    interface IMediaContentCaptureListener {
        void onSuccess(MediaContentBase mediaContent);
        void onFailure(ErrorInfo errorInfo);
    }

    interface IMediaContentSelectionListener {
        void onSuccess(List<MediaContentBase> mediaContents);
        void onFailure(ErrorInfo errorInfo);
    }
}
