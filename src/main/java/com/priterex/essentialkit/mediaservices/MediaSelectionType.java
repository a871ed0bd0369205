/*
 * Which kinds of media a selection may return: images, videos, or both.
 */
package com.priterex.essentialkit.mediaservices;

public enum MediaSelectionType {
    Image,
    Video,
    ImageAndVideo
}
