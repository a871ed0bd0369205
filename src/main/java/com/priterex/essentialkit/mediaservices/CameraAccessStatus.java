/*
 * States a camera access request reports to IRequestCameraAccessListener.
 */
package com.priterex.essentialkit.mediaservices;

public enum CameraAccessStatus {
    NotDetermined,
    Denied,
    Authorized
}
