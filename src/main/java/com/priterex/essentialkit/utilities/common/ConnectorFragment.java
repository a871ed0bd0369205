/*
 * Lets callers get an activity result without an onActivityResult of their own. launchForResult
 * sets the fields and commits the add, onCreate launches the intent, and onActivityResult removes
 * the fragment before passing the outcome on.
 */
package com.priterex.essentialkit.utilities.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.priterex.essentialkit.utilities.common.interfaces.IFragmentResultListener;

/**
 * Headless fragment that starts an intent for a result from any Activity, hands the result to its
 * listener and removes itself.
 */
public class ConnectorFragment extends Fragment {
    private static final int REQUEST_CODE = 1;

    private Intent intent;
    private IFragmentResultListener listener;

    public static void launchForResult(Activity activity, Intent intent, IFragmentResultListener listener) {
        ConnectorFragment fragment = new ConnectorFragment();
        fragment.intent = intent;
        fragment.listener = listener;
        // Retained, so the pending request survives a configuration change of the activity.
        fragment.setRetainInstance(true);
        activity.getFragmentManager().beginTransaction().add(fragment, null).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started from the fragment, so the result is routed back to this fragment's
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCode is not checked, since each fragment launches only one request; state
        // loss is allowed because the result may arrive after the host saved its state.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // Always passes true as the final-response flag, as one result ends the exchange.
        listener.onResult(resultCode, data, true);
    }
}
