/*
 * Gets the absolute path of the copied file, or an ErrorInfo on failure.
 */
package com.priterex.essentialkit.utilities.common.interfaces;

import com.priterex.essentialkit.utilities.common.ErrorInfo;

public interface ICopyAssetListener {
    void onSuccess(String assetPath);
    void onFailure(ErrorInfo errorInfo);
}
