/*
 * States a gallery access request reports to IRequestGalleryAccessListener.
 */
package com.priterex.essentialkit.mediaservices;

public enum GalleryAccessStatus {
    NotDetermined,
    Denied,
    Authorized
}
