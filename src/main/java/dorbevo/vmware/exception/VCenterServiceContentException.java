package dorbevo.vmware.exception;

/**
 * No connection or login to vCenter could be made.
 */
public class VCenterServiceContentException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public VCenterServiceContentException(final String errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
