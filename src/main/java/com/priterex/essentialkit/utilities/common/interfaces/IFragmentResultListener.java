/*
 * Receives a launched activity's result code and data, with a final-response flag.
 */
package com.priterex.essentialkit.utilities.common.interfaces;

import android.content.Intent;

public interface IFragmentResultListener {
    void onResult(int resultCode, Intent data, boolean isFinalResponse);
}
