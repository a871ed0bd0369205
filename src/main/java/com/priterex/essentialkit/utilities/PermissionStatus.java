/*
 * Status that PermissionUtil derives from the grant check and remembered refusals.
 */
package com.priterex.essentialkit.utilities;

public enum PermissionStatus {
    NotDetermined,
    Denied,
    Authorized
}
