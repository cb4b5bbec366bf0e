/*
 * Reports a failed vCenter property read with an error code and a message; unlike most exceptions
 * here, the constructor takes the code first, and because both arguments are Strings, swapping
 * them still compiles.
 */
package dorbevo.vmware.exception;

/**
 * Properties of vCenter objects could not be read.
 */
public class VCenterPropertyFetchException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public VCenterPropertyFetchException(final String errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
