package dorbevo.vmware.exception;

/**
 * A volume could not be expanded on the array.
 */
public class VolumeExpansionFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public VolumeExpansionFailedException(final String message) {
        super(message);
    }
}
