/*
 * Enumerates task kinds; datastore provisioning is the only one defined.
 */
package dorbevo.vmware.task;

public enum Task {

	DATASTORE_PROVISIONING_TASK;
}
