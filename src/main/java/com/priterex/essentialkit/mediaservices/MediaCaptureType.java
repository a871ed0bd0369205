/*
 * Chooses between a still image and a video capture.
 */
package com.priterex.essentialkit.mediaservices;

public enum MediaCaptureType {
    Image,
    Video
}
