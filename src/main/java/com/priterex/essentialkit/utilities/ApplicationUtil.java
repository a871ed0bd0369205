/*
 * Resolves the app's label through the package manager, so a label kept as a resource comes back
 * as text.
 */
package com.priterex.essentialkit.utilities;

import android.content.Context;

public class ApplicationUtil {
    /**
     * The app's label as the launcher shows it.
     */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
