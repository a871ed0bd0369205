package com.priterex.essentialkit.utilities.common.annotations;

/**
 * Marks a method that must be called on the UI thread.
 */
public @interface RunOnUiThread {
}
