package dorbevo.vmware.exception;

/**
 * Exception carrying a custom message and an optional cause.
 */
public class AuthorizationRoleException extends Exception {

    /**
     * Holds the value of serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The message for the exception.
     */
    private String exceptionMessage;

    /**
     * Holds an exception object which caused the {@link AuthorizationRoleException}
     * exception.
     */
    private Throwable exception;

    /**
     * Creates a new exception object for the given message.
     *
     * @param exceptionMessage the exception message
     */
    public AuthorizationRoleException(final String exceptionMessage) {

        // super() receives neither the message nor the cause, so getMessage() and getCause() stay
        // null. Read them through getExceptionMessage() and getException().
        super();
        // A null message is stored as an empty string, so this constructor never leaves the
        // message null.
        this.exceptionMessage = (exceptionMessage != null) ? exceptionMessage : "";
    }

    /**
     * Creates a new exception object for the given exception.
     *
     * @param exception the exception object.
     */
    public AuthorizationRoleException(final Throwable exception) {

        // Only the cause is set here, so exceptionMessage stays null.
        super();
        this.exception = exception;
    }

    /**
     * Creates a new exception object wrapping the given exception
     * with the given custom message.
     *
     * @param exceptionMessage the custom exception message.
     * @param exception        the exception object.
     */
    public AuthorizationRoleException(final String exceptionMessage, final Throwable exception) {

        super();
        this.exceptionMessage = (exceptionMessage != null) ? exceptionMessage : "";
        this.exception = exception;
    }

    /**
     * Getter for property 'exceptionMessage'.
     *
     * @return Value for property 'exceptionMessage'.
     */
    public final String getExceptionMessage() {

        return exceptionMessage;
    }

    /**
     * Setter for property 'exceptionMessage'.
     *
     * @param exceptionMessage Value to set for property 'exceptionMessage'.
     */
    public final void setExceptionMessage(final String exceptionMessage) {

        // Unlike the constructors, the setter stores a null message as given.
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Getter for property 'exception'.
     *
     * @return Value for property 'exception'.
     */
    public final Throwable getException() {

        return exception;
    }

    /**
     * Setter for property 'exception'.
     *
     * @param exception Value to set for property 'exception'.
     */
    public final void setException(final Throwable exception) {

        this.exception = exception;
    }
}
