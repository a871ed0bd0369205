/*
 * Unknown equals the code that the message-only ErrorInfo constructor assigns.
 */
package com.priterex.essentialkit.mediaservices;

/**
 * Error codes that MediaServices reports through ErrorInfo.
 */
public class MediaServicesErrorCode {
    public static final int Unknown = 0;
    public static final int PermissionNotAvailable = 1;
}
