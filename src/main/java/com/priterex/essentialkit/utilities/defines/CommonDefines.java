/*
 * Constants shared across features; SHARING_DIR is the cache subfolder passed to FileUtil as
 * dirName.
 */
package com.priterex.essentialkit.utilities.defines;

public class CommonDefines {
    /**
     * Cache sub-folder shared with other apps through the FileProvider (res/xml/file_paths.xml).
     */
    public static final String SHARING_DIR = "shared";
}
