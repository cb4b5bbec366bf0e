package dorbevo.vmware.exception;

/**
 * vCenter refused the plug-in's credentials or rights.
 */
public class VCenterSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

}
