/*
 * Lets a feature report its name, such as Media Services.
 */
package com.priterex.essentialkit.utilities.common.interfaces;

public interface IFeature {
    String getFeatureName();
}
