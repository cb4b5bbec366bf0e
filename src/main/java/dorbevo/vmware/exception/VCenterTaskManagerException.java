package dorbevo.vmware.exception;

/**
 * A vCenter task could not be created or updated.
 */
public class VCenterTaskManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public VCenterTaskManagerException(final String errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
