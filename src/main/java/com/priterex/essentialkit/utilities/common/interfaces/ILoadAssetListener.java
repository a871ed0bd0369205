/*
 * Gets the loaded bytes, or only an error message string on failure.
 */
package com.priterex.essentialkit.utilities.common.interfaces;

import com.priterex.essentialkit.utilities.common.BytesWrapper;

public interface ILoadAssetListener {
    void onSuccess(BytesWrapper bytes);
    void onFailure(String errorMessage);
}
