package dorbevo.vmware.exception;

/**
 * A datastore could not be expanded on vCenter.
 */
public class DatastoreExpansionFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatastoreExpansionFailedException(final String message) {
        super(message);
    }
}
