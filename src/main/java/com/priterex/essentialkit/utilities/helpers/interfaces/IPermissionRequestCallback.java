/*
 * PermissionUtil calls one of these when a request is granted or refused.
 */
package com.priterex.essentialkit.utilities.helpers.interfaces;

public interface IPermissionRequestCallback {
    void onPermissionGrant();
    void onPermissionDeny();
}
