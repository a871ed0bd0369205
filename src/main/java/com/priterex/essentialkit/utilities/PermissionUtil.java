/*
 * Checks and requests a single runtime permission. getPermissionStatus combines the system grant
 * check with a private preferences file of remembered refusals. requestPermission answers at once
 * when the permission is already granted. Otherwise it adds a retained headless
 * PermissionFragment, sometimes after a rationale dialog, and that fragment records the outcome in
 * the same preferences before calling back.
 */
package com.priterex.essentialkit.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

public class PermissionUtil {
    // Remembers the permissions the user refused, as Android tells no refusal from "never asked".
    private static final String DENIED_PERMISSIONS = "essentialkit_denied_permissions";

    /**
     * A null permission is one that is not needed, and so Authorized.
     */
    public static PermissionStatus getPermissionStatus(Context context, String permission) {
        if (permission == null || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionStatus.Authorized;
        }
        // After a grant the stored value is false, so a permission revoked later reads as
        // NotDetermined again.
        return getDeniedPermissions(context).getBoolean(permission, false) ? PermissionStatus.Denied : PermissionStatus.NotDetermined;
    }

    /**
     * Asks the user through a headless fragment, so any Activity can host the request. The
     * rationale is shown first where Android says it is due.
     */
    public static void requestPermission(Activity activity, String permission, String rationale, IPermissionRequestCallback callback) {
        if (getPermissionStatus(activity, permission) == PermissionStatus.Authorized) {
            callback.onPermissionGrant();
            return;
        }

        PermissionFragment fragment = new PermissionFragment();
        // The fields live only on this instance; retaining it keeps them across a configuration
        // change.
        fragment.permission = permission;
        fragment.callback = callback;
        fragment.setRetainInstance(true);
        // Wrapped in a Runnable so the same add can run at once or after the rationale dialog
        // closes.
        Runnable request = () -> activity.getFragmentManager().beginTransaction().add(fragment, null).commit();
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // OK has no handler of its own, so dismissing the dialog by any means starts the
            // request.
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> request.run())
                    .show();
        } else {
            request.run();
        }
    }

    private static SharedPreferences getDeniedPermissions(Context context) {
        return context.getSharedPreferences(DENIED_PERMISSIONS, Context.MODE_PRIVATE);
    }

    public static class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 1;

        private String permission;
        private IPermissionRequestCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The request starts as soon as the fragment is created, when the add in
            // requestPermission commits.
            requestPermissions(new String[] { permission }, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Allows state loss because the result may arrive after the activity has saved its
            // state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // An empty result array, as from an interrupted request, counts as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Stores !granted, so a later status check can tell a refusal from never asked.
            getDeniedPermissions(getActivity()).edit().putBoolean(permission, !granted).apply();
            if (granted) {
                callback.onPermissionGrant();
            } else {
                callback.onPermissionDeny();
            }
        }
    }
}
