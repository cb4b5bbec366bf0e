package dorbevo.vmware.exception;

/**
 * An error answer of a storage array, or a failed array request: the array's message and return code.
 */
public class StorageServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public StorageServerException(final String message, final String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
