package dorbevo.vmware;

/**
 * Status and error codes of the vCenter plugin.
 */
public enum VCPStatusAndErrorCodes {

	/**
	 * When User login credentials are valid.
	 */
	LOGIN_SUCCESSFUL("1001"),
	
	/**
	 * Unable to establish connection with storage server.
	 */
	UNABLE_TO_ESTABLISHED_CONNECTION_WITH_STORAGE_SERVER("1002"),
	
	/**
	 * Storage is already added.
	 */
	STORAGE_ALREADY_ADDED("1003"),

	/**
	 * Storage Credentials Updated.
	 */
	STORAGE_UPDATED_WITH_USERNAME("1004"),

	/**
	 * Failed to add storage.
	 */
	FAILED_TO_ADD_STORAGE("1005"), 
	
	/**
	 * Timeout to add storage.
	 */
	TIMEOUT_TO_ADD_STORAGE("1006"),

	/**
	 * Invalid vCenter password.
	 */
	INVALID_PASSWORD_OF_VCENTER("2001"),

	/**
	 * vCenter object is updated with new password.
	 */
	VCENTER_UPDATED_WITH_NEW_PASSWORD("2002"),

	/**
	 * Unable to establish connection with vCenter.
	 */
	UNABLE_TO_ESTABLISHED_CONNECTION_WITH_VCENTER("2003"),

	/**
	 * Add Storage Successful.
	 */
	ADD_STORAGE_SUCCESSFUL("3000"),
	
	/**
	 * Edit Storage Successful.
	 */
	EDIT_STORAGE_SUCCESSFUL("3001"),
	
	/**
	 * Delete Storage Successful.
	 */
	DELETE_STORAGE_SUCCESSFUL("3002"),
	
	/**
	 * Volume Creation Successful.
	 */
	VOLUME_CREATION_SUCCESSFUL("3003"),
	
	/**
	 * Snapshot Creation Successful.
	 */
	SNAPSHOT_CREATION_SUCCESSFUL("3004"),
	
	/**
	 * Revert snapshot to VMFS volume Successful.
	 */
	DATASTORE_REVERT_USING_SNAPSHOT_SUCCESSFUL("3005"),
	
	/**
	 * Clone Creation Successful.
	 */
	CLONE_CREATION_SUCCESSFUL("3006"),
	
	/**
	 * Volume edit Successful.
	 */
	VOLUME_EDIT_SUCCESSFUL("3007"),
	
	/**
	 * Volume delete Successful.
	 */
	DELETE_VOLUME_SUCCESSFUL("3008"),

	/**
	 * Storage IP is not accessible check whether it is online.
	 */
	STORAGE_IP_NOT_ACCESSIBLE("4004"),

	/**
	 * Invalid storage credentials.
	 */
	INVALID_STORAGE_CREDENTIALS("4005"),
	
	/**
	 * Unable to connect to vCenter.
	 */
	UNABLE_TO_CONNECT_TO_VCENTER("4008"),
	
	/**
	 * Unable to fetch properties from vCenter.
	 */
	UNABLE_TO_FETCH_PROPERTIES_FROM_VCENTER("4009"),
	
	/**
	 * Failed to create task on vCenter.
	 */
	FAILED_TO_CREATE_VCENTER_TASK("4016"),
	
	/**
	 * Failed to update vCenter task progress.
	 */
	FAILED_TO_UPDATE_VCENTER_TASK_PROGRESS("4017"),
	
	/**
	 * Failed to set vCenter task state.
	 */
	FAILED_TO_SET_VCENTER_TASK_STATE("4018"),
	
	/**
	 * Failed to fetch VMFS options from host.
	 */
	FAILED_TO_FETCH_VMFS_OPTIONS_FROM_HOST("4020"),
	
	/**
	 * Failed to fetch VMFS for device. Device not found.
	 */
	FAILED_TO_FETCH_VMFS_DEVICE_NOT_FOUND("4021"),
	
	/**
	 * Current thread is interrupted.
	 */
	THREAD_INTERRUPTED("4022"),
	
	/**
	 * Failed to rescan HBA or add targets.
	 */
	FAILED_TO_RESCAN_HBA_OR_ADD_TARGETS("4023"),
	
	/**
	 * Failed to discover iSCSI targets.
	 */
	FAILED_TO_DISCOVER_ISCSI_TARGETS("4024"),
	
	/**
	 * Controller Communication error.
	 */
	REST_COMMUNICATION_ERROR("4025"),

	/**
	 * Unable to perform add storage operation.
	 */
	UNABLE_TO_ADD_STORAGE("5000"),

	/**
	 * Unable to perform edit storage operation.
	 */
	UNABLE_TO_EDIT_STORAGE("5001"),
	
	/**
	 * Unable to perform delete storage operation.
	 */
	UNABLE_TO_DELETE_STORAGE("5002"),
	
	/**
	 * Unable to perform list storage operation.
	 */
	UNABLE_TO_LIST_STORAGE("5003"),
	
	/**
	 * Volume creation failed.
	 */
	VOLUME_CREATION_FAILED("5004"),
	
	/**
	 * Creating new VMFS datastore failed.
	 */
	DATASTORE_CREATION_FAILED("5005"),

	/**
	 * Volume snapshot creation failed.
	 */
	SNAPSHOT_CREATION_FAILED("5006"),
	
	/**
	 * No volume found for datastore.
	 */
	NO_VOLUME_FOUND_FOR_DATASTORE("5007"),
	
	/**
	 * Failed to clone new volume.
	 */
	FAILED_TO_CLONE_VOLUME("5008"),
	
	/**
	 * Failed to revert datastore from snapshot.
	 */
	DATASTORE_REVERT_FAILED("5009"),
	
	/**
	 * Multiple volumes found for the given volume ID.
	 */
	MULTIPLE_VOLUMES_FOUND_FOR_GIVEN_VOLUME_ID("5010"),
	
	/**
	 * Failed to delete volume, remove from data array.
	 */
	FAILED_TO_DELETE_VOLUME("5011"),
	
	/**
	 * No unresolved volume found.
	 */
	NO_UNRESOLVED_VOLUMES_FOUND("5013"),
	
	/**
	 * No device path found for unresolved volumes.
	 */
	NO_DEVICE_PATH_FOUND_FOR_UNRESOLVED_VOLUME("5014"),
	
	/**
	 * Failed to mount datastore.
	 */
	FAILED_TO_MOUNT_DATASTORE("5015"),
	
	/**
	 * Failed to validate datastore request.
	 */
	FAILED_TO_VALIDATE_DATASTORE_REQUEST("5016"),
	
	/**
	 * Failed to unmount datastore.
	 */
	FAILED_TO_UNMOUNT_DATASTORE("5017"),
	
	/**
	 * Datastore request does not have any host details.
	 */
	DATASTORE_REQUEST_HAS_NO_HOST_DETAILS("5018"),
	
	/**
	 * Datastore request does not have any storage ID.
	 */
	DATASTORE_REQUEST_HAS_NO_STORAGE_ID("5019"),
	
	/**
	 * Datastore request has size as zero.
	 */
	DATASTORE_REQUEST_HAS_SIZE_ZERO("5020"),
	
	/**
	 * Datastore request has size less than the limit requested.
	 */
	DATASTORE_REQUEST_HAS_SIZE_LESS_THAN_LIMIT("5021"),
	
	/**
	 * Datastore request has empty name. Should contain atleast one alphanumeric character.
	 */
	DATASTORE_REQUEST_HAS_EMPTY_NAME("5022"),
	
	/**
	 * Volume with requested name already exists.
	 */
	VOLUME_NAME_ALREADY_EXISTS("5023"),

	/**
	 * Datastore with requested name already exists.
	 */
	DATASTORE_NAME_ALREADY_EXISTS("5024"),
	
	/**
	 * Error creating two datastore with same name.
	 */
	DATASTORE_DUPLICATE_NAME("6001"),

	/**
	 * Different internal error.
	 */
	UNKNOWN_DATASTORE_ERROR("6004"),

	/**
	 * Unable to fecth datastore existence status in vCenter.
	 */
	UNABLE_TO_FETCH_DATASTORE_DETAILS_ON_VCENTER("6006"),
	
	/**
	 * VMFS datastore is still not un-mounted on hosts, please remove dependencies.
	 */
	VMFS_DATASTORE_STILL_IN_USE("6007"),
	
	/**
	 * Codes 6008 to 6011 have no description beyond their names.
	 */
	UNKNOWN_REMOVE_DATASTORE_ERROR("6008"),

	DATASTORE_NOT_FOUND("6009"),
	
	HOST_NOT_FOUND("6010"),
	
	STORAGE_NOT_FOUND("6011"),
	
	/**
	 * Datastore not managed by vCenter Plugin.
	 */
	DATASTORE_NOT_FOUND_IN_VCP_DB("6012"),
	
	/**
	 * Failed to validate datastore edit request.
	 */
	FAILED_TO_VALIDATE_EDIT_DATASTORE_REQUEST("7001"),
	
	/**
	 * Unable to perform edit datastore operation.
	 */
	FAILED_TO_EDIT_DATASTORE("7002"),
	
	/**
	 * Unable to perform delete datastore operation.
	 */
	FAILED_TO_DELETE_DATASTORE("7003"),


	/**
	 * For any other unknown exception occurred.
	 */
	UNKNOWN_EXCEPTION("9999");

	/**
	 * String representation of enum type.
	 */
	private String key;

	/**
	 * Constructor.
	 * @param keyVal String representation of enum type.
	 */
	VCPStatusAndErrorCodes(final String keyVal) {
		// Codes are grouped by leading digit. 1xxx covers storage add results and 2xxx vCenter
		// credentials and connection. 3xxx covers successful operations and 4xxx connection,
		// credential, task, host and rescan errors. 5xxx covers storage, volume and datastore
		// operation failures. 6xxx covers datastore, host and storage lookup and removal, 7xxx
		// datastore edit and delete, and 9999 anything else. Every code is currently distinct, but
		// nothing enforces that, so a new constant must take a code not already used; gaps such as
		// 5012 are unassigned.
		this.key = keyVal;
	}

	/**
	 * Returns the status code from enum.
	 * @return String representation of enum type.
	 */
	public String getStatusOrErrorCode() {
		// Returns the same value as toString.
		return this.key;
	}

	@Override
	public String toString() {
		// This returns the code, not the constant name, so concatenation and String.valueOf give
		// "1001" instead of "LOGIN_SUCCESSFUL". The enum's valueOf(String) still expects the name,
		// so this output cannot be turned back into a constant with it.
		return this.key;
	}
}
