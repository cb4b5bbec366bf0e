package dorbevo.vmware.exception;

/**
 * A volume could not be created on the array.
 */
public class VolumeCreationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public VolumeCreationFailedException(final String message, final String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
