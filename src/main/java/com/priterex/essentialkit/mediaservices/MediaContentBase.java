/*
 * Both readers answer through IMediaServices callbacks: AsFilePath reports the written file's
 * path, and AsRawMediaData reports the bytes with their mime type.
 */
package com.priterex.essentialkit.mediaservices;

/**
 * Media content handed back by MediaServices, readable as a file copy or as raw bytes.
 */
public abstract class MediaContentBase {
    public abstract void AsFilePath(String filePath, String fileNameWithoutExt, IMediaServices.IMediaContentPathCallback callback);

    public abstract void AsRawMediaData(IMediaServices.IMediaContentRawDataCallback callback);
}
