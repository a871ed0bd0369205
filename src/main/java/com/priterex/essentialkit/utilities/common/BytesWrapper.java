/*
 * Holds a byte array and hands back the same reference, without copying.
 */
package com.priterex.essentialkit.utilities.common;

public class BytesWrapper {
    private final byte[] bytes;

    public BytesWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
