package dorbevo.application;

/**This is a "constants" class to declare ResponseCodes which are required for
 *  whole application. This class can't be instantiated.
 *  
 */

public final class ResponseCodes {
	//ResponseCode for All Arrays
	/** Response code to all available arrays. */
	public static final String ALL_ARRAYS = "discovery.arrays";
	
	//ResponseCode for array details
	/**
	 * Response code to get array details such as system health, name ,
	 * serialNumber
	 */
	public static final String HSM_FETCHED_SUCCESSFULLY = "hsm.fetched";

	// ResponseCode for discovered arrays
	/** Response code to fetch the discovered arrays. */
	public static final String DISCOVERED_ARRAYS = "discovery.arrays";
	
	//ResponseCode for successful discovery
	/** Response code for successful discovery. */
	public static final String DISCOVERED_SUCCESSFUL = "discovery.successful";
	
	//ResponseCode for successfully obtaining pools
	/** Response code for successfully obtaining pools. */
	public static final String POOLS_FETCHED = "pools.fetched";
	
	//ResponseCode for successfully obtaining FRUs and enclosures
	/** Response code for successfully obtaining FRUs and enclosures. */
	public static final String FRUS_FETCHED = "frus.fetched";
	
	//ResponseCode for updating an already discovered array
	/** Response code for updating already discovered array. */
	public static final String ARRAY_UPDATED = "array.updated";
	
	//ResponseCode for providing same credentials
	/** Response code for providing same username and password. */
	public static final String SAME_CRED_ENTERED = "same.password.entered";
	
	//ResponseCode of incorrect credentials
	/** Response code for incorrect username or password. */
	public static final String INCORRECT_CRED_ENTERED = "incorrect.password";
	
	//ResponseCode of proper arrayId
	/** Response code for proper arrayId. */
	public static final String PROVIDE_PROPER_ARRAYID = "provide.proper.array";
	
	//ResponseCode for removing an array
	/** Response code for removing an array. */
	public static final String ARRAY_REMOVED = "array.removed";
	
	//ResponseCode for getting all disks
	/** Response code to get all disks. */
	public static final String DISKS_FETCHED = "disks.fetched";
	
	//ResponseCode for getting cluster details
	/** Response code to get cluster details. */
	public static final String CLUSTER_DETAILS_FETCHED = "cluster.details.fetched";
	
	//ResponseCode for getting host details
	/** Response code to get Host details. */
	public static final String HOST_DETAILS_FETCHED = "host.details.fetched";
	
	//ResponseCode for a storage array to get list of snapshots
	/** Response code for obtaining the snapshots. */
	public static final String GOT_SNAPSHOTS = "got.snapshots";
	
	//ResponseCode for getting volume name in a storage array
	/** Response code for getting volume name. */
	public static final String GOT_VOLUME_NAME = "got.volume.name";
	
	//ResponseCode for no arrays discovered
	/** Response code for no arrays present in database. */
	public static final String ARRAYS_NOT_DISCOVERED = "arrays.not.discovered";
	
	//ResponseCode for getting list of all the pools
	/** Response code for getting list of all the pools. */
	public static final String ALL_POOLS = "all.pools";
	
	//ResponseCode for no pools in an array
	/** Response code for no pools present in database. */
	public static final String NO_POOLS_AVAILABLE = "no.pools.available";
	
	//ResponseCode for successful login
	/** Response code for successful Login. */
	public static final String LOGIN_SUCCESSFUL = "login.success";
	
	//ResponseCode for login failure
	/** Response code for login failure. */
	public static final String LOGIN_FAILED = "login.fail";
	
	//ResponseCode for unreachable network
	/** Response code for unreachable network. */
	public static final String NETWORK_UNREACHABLE = "network.unreachable";
	
	//ResponseCode to check if storage array has been discovered
	/** Response code to check if storage array has been discovered. */
	public static final String STORAGE_NOT_DISCOVERED = "storage.not.discovered";	
	
	//ResponseCode for create datastore request
	/** Response code for create datastore request received success. */
	public static final String CREATE_DS_TASK_INITIATED = "create.ds.started";	
	
	//ResponseCode for datastore validation failure
	/** Response code for datastore validation failure. */
	public static final String DS_VALIDATION_FAIL = "datastore.validation.fail";
	
	//ResponseCode for storage with given ID not found
	/** Response code for storageArrayId not found. */
	public static final String STORAGE_WITH_GIVEN_ID_NOT_FOUND = "storage.not.found";
	
	//ResponseCode for vCenter and host details missing
	/** Response code for vCenter and host details missing (i.e. Invalid request). */
	public static final String HOST_DETAILS_MISSING = "host.details.missing";
	
	//ResponseCode for storageArrayId null or empty
	/** Response code for storage id missing. */
	public static final String STORAGE_ID_MISSING = "storage.id.missing";
	
	//ResponseCode for datastore size cannot be zero
	/** Response code for datastore size cannot be zero. */
	public static final String DS_SIZE_CANNOT_BE_ZERO = "ds.size.cannotbe.zero";
	
	//ResponseCode for datastore size cannot be less than 2GB
	/** Response code for datastore size cannot be less than 2GB. */
	public static final String DS_SIZE_CANNOT_BE_LESS_THAN_2GB = "ds.size.cannotbe.less.than.2gb";
	
	//ResponseCode for datastore name cannot be empty
	/** Response code for datastore name cannot be empty. */
	public static final String DS_NAME_CANNOT_BE_EMPTY = "ds.name.cannotbe.empty";
	
	//ResponseCode for datastore name already exists
	/** Response code for datastore name already exists. */
	public static final String DS_NAME_ALREADY_EXISTS = "ds.name.already.exists";
	
	//ResponseCode for request for creation of Datastore validated
	/** Response code for create Datastore request validated. */
	public static final String DS_REQUEST_VALIDATED = "ds.request.validated";
	
	//ResponseCode for volume name already exists
	/** Response code for volume name already exists. */
	public static final String VOLUME_NAME_ALREADY_EXISTS = "volume.name.already.exists";
				
	//ResponseCode for number of characters in volume name
	/** Response code for character limit for volume name. */
	public static final String VOLUME_NAME_CHARACTER_LIMIT = "volume.name.character.limit";
	
	//ResponseCode for non allowed characters in volume name
	/** Response code for non allowed characters in volume name. */
	public static final String NON_VOLUME_NAME_CHARACTERS = "volume.name.characters";
	
	//ResponseCode for volume name is null
	/** Response code for no volume name and volumeId is present. */
	public static final String VOLUME_NAME_NULL = "volume.name.null";
	
	//ResponseCode for error while fetching name of volume through volumeId
	/** Response code for error while fetching name of volume through volumeId. */
	public static final String ERROR_FETCHING_VOLUME = "error.fetching.volume";
	
	//ResponseCode for Volume size is invalid
	/** Response code for invalid Volume size. */
	public static final String VOLUME_SIZE_INVALID = "volume.size.invalid";
	
	//ResponseCode for Datastore created successfully
	/** Response code for Datastore created successfully. */
	public static final String DS_CREATED_SUCCESSFULLY = "ds.creation.successful";

	// ResponseCode for getting volume details with pool name
	/**
	 * Response code to get volume details with poolName and AccessControlStatus.
	 */
	public static final String VOLUME_FETCHED_SUCCESSFULLY = "volumes.fetched";

	// ResponseCode for getting host details and pool details for mount
	/** Response code to get hostdetails and pool details for mount list. */
	public static final String HOSTDETAILS_MOUNT_FETCHED_SUCCESSFULLY = "hostdetails.mount.fetched";

	//ResponseCode for error in fetching mount details
	/** Response code Error while fetching the hostdetails and pool details. */
	public static final String ERROR_FETCHING_MOUNT_DETAILS = "error.fetching.mount.details";
	
	//ResponseCode for fetching cluster details from vcenter
	/** Response code to fetch cluster details from vcenter. */
	public static final String CLUSTER_DETAILS_FETCHED_SUCCESSFULLY = "cluster.details.fetched";
	
	//Response code to notify that the selected storage array is not discovered
	/** Response code to notify that the selected storage array has not been discovered. */
	public static final String STORAGE_NOT_DISCOVERED_FOR_VOLUME = "error.storage.not.discovered";
	
	//Response code to notify that the selected storage array is discovered
	/** Response code to notify that the selected storage array has been discovered. */
	public static final String STORAGE_DISCOVERED_FOR_VOLUME = "success.storage.discovered";
	
	//Response code to notify that the datastore is inaccessible
	/** Response code to notify that the datastore is inaccessible. */
	public static final String DATASTORE_INACCESSIBLE = "datastore.inaccessible";
	
	//Response code to notify that the datastore could not be read
	/** Response code when read operation fails on datastore. */
	public static final String UNABLE_TO_READ_DATASTORE = "error.datastore.read.operation";

	//Response code to notify exception occurred while fetching datastore properties
	/** Response code to notify that the exception occurred while fetching datastore properties. */
	public static final String EXCEPTION_FETCHING_DS_PROPERTIES = "execption.fetching.ds.properties";

	//Response code to notify exception occurred while converting json to string
	/** Response code to notify exception occurred while converting json to string. */
	public static final String EXCEPTION_CONVERTING_JSON_TO_STRING = "exception.converting.json";

	

	//Response code to notify that the datastore details is not available in database
	/** Response code to notify that the datastore details is not available in database. */
	public static final String DATASTORE_DETAILS_UNAVAILABLE_IN_DATABASE = "datastore.details.not.available";
	
	// Response code for no controller found
	/** Response code to notify no controller is healthy. */
	public static final String NO_HEALTHY_CONTROLLER_FOUND = "no.healthy.controller.found";
	
	// Response code for volume and pool fetched for clone
	/** Response code for volume and pool fetched for clone. */
	public static final String VOLUME_POOL_FETCHED_FOR_CLONE = "volumeandpool.fetched.for.clone";

	/** Responsecode to notify that the unmount task request has been initiated */
	public static final String UNMOUNT_TASK_INITIATED = "unmaount.task.initiated";
	
	/** Responsecode to notify that the mount task request has been initiated */
	public static final String MOUNT_TASK_INITIATED = "mount.task.initiated";
	
	/** Responsecode to notify that the delete task request has been initiated */
	public static final String DELETE_TASK_INITIATED = "delete.task.initiated";
	
	/** Responsecode to notify that the mount task request has completed successfully */
	public static final String MOUNT_DS_SUCCESSFULL = "datastore.mounted.successfully";
	
	/** ResponseCode notifying that storage system is already present */
	public static final String STORAGE_ALREADY_DISCOVERED = "storage.already.discovered";
	
	/** ResponseCode notifying that snapshot has been created  */
	public static final String SNAPSHOT_CREATED_SUCCESSFULLY = "snapshot.created.successfully";
	
	/** ResponseCode notifying that snapshot has been deleted  */
	public static final String SNAPSHOT_DELETED_SUCCESSFULLY = "snapshot.deleted.successfully";
	
	/**ResponseCode : storage is not discovered for host*/
	public static final String HOST_NOT_CONNECTED_TO_STORAGE = "datastore.validate.discovered";
	
	/** Responsecode to notify that the expand datastore task request has been initiated */
	public static final String EXPAND_DATASTORE_TASK_INITIATED = "expand.ds.task.initiated";
	
	/** Responsecode to notify that the ds expansion has completed successfully */
	public static final String EXPAND_DS_SUCCESSFULL = "datastore.expanded.successfully";
	
	/** ResponseCode notifying that volume has expanded  */
	public static final String EXPAND_VOLUME_SUCCESSFULL = "volume.expanded.successfully";
	
	/** ResponseCode notifying that volume has been created  */
	public static final String CREATE_VOLUME_SUCCESSFULL = "volume.created.successfully";
	
	/** ResponseCode notifying that volume has been deleted  */
	public static final String DELETE_VOLUME_SUCCESSFULL = "volume.deleted.successfully";
	
	/** ResponseCode notifying that sas mapping will not work for volume */
	public static final String WARNING_SAS_MAPPING = "warning.sas.mapping";
	
	/** ResponseCode notifying that a volume cannot be deleted */
	public static final String ERROR_CANT_DELETE_VOLUME = "datastore.cannot.delete.volume";
	
	// Private constructor so that this class cannot be instantiated
	/**
	 * Constructor to make this class Non-Instantiable.
	 */
	private ResponseCodes() {
	}
}
