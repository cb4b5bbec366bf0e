package dorbevo.vmware.exception;

/**
 * A volume could not be mapped to the hosts' initiators.
 */
public class VolumeMappingFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public VolumeMappingFailedException(final String message, final String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
