/*
 * Reports that a datastore name is already taken, with a message and an error code; the
 * constructor takes the message first and the code second.
 */
package dorbevo.vmware.exception;

/**
 * A datastore of the requested name exists already.
 */
public class DatastoreAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public DatastoreAlreadyExistsException(final String message, final String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
