/*
 * Pairs an integer error code with a readable description; the message-only constructor uses code
 * 0.
 */
package com.priterex.essentialkit.utilities.common;

public class ErrorInfo {
    private final int code;
    private final String description;

    public ErrorInfo(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public ErrorInfo(String description) {
        this(0, description);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
