// Stand-in for the maker's utility library (com.valdetra.mavara.utils), which can't be had: the exception its services throw.
package com.valdetra.mavara.utils.exceptions;

public class CoreException extends Exception {
    private final long code;

    public CoreException(long code, String message, String detail) {
        this(code, message, detail, null);
    }

    public CoreException(long code, String message, String detail, Throwable cause) {
        super(message + ": " + detail, cause);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
