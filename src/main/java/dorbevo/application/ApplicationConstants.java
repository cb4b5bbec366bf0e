package dorbevo.application;

import java.io.File;

/**
 * This is a "constants" class to declare constants which are required for
 * whole plugin application. This class cant be instantiated.
 * 
 */
public final class ApplicationConstants {
	/** Constant to be added in vcenter port address. */
	public static final String VCENTER_SDK_PORT = "/sdk/vimService";

	/**
	 * Constant for Extension Type(vsphere-client-serenity)
	 */
	public static final String EXT_TYPE = "vsphere-client-serenity";

	/** This Constant represents the Url Type : HTTPS */
	public static final String SERVER_TYPE = "HTTPS";

	/** This Constant represents the TraversalSpec Name : traverseEntities */
	public static final String TRAVERSAL_SPEC_ENTITIES = "traverseEntities";

	/** This Constant represents the TraversalSpec Name: view */
	public static final String TRAVERSAL_SPEC_VIEW = "view";

	/** This Constant represents the TraversalSpec Name : ContainerView */
	public static final String TRAVERSAL_SPEC_CONTAINER_VIEW = "ContainerView";

	/**
	 * This Constant represents the Success Response Value : Response:Success
	 */
	public static final String SUCCESS_RESPONSE = "Response:Success";

	/** This Constant represents the Error Response Value : Response:Error */
	public static final String ERROR_RESPONSE = "Response:Error";

	/**
	 * This Constant represents the sleep time in milliseconds used for vcenter
	 * task operations
	 */
	public static final Long VCENTER_TASK_SLEEP_TIME_IN_MILLIS = 20000L;
	
	/** This Constant represents the task category value : info */
	public static final String STORAGE_TASK_CATEGORY_VALUE = "info";

	/** Constant for the name of plugin config properties file name. */
	public static final String PLUGIN_CONFIG_FILE_PATH = "."+File.separator+"config"+File.separator+"vCenterServerProperties.properties";

	/* Constants for creating datastore task */
	/**
	 * This Constant represents the name given to STORAGE PROVISIONING TASK :
	 * STORAGE_PROVISIONING_TASK
	 */
	public static final String STORAGE_PROVISIONING_TASK = "STORAGE_PROVISIONING_TASK";

	/**
	 * This Constant represents the name given to STORAGE PROVISIONING EVENT :
	 * STORAGE_PROVISIONING_EVENT
	 */
	public static final String STORAGE_PROVISIONING_EVENT = "STORAGE_PROVISIONING_EVENT";

	/** This Constant represents the task category key: STORAGE_PROVISIONING_TASK_CATEGORY */
	public static final String STORAGE_PROVISIONING_TASK_CATEGORY = "STORAGE_PROVISIONING_TASK.category";

	/** This Constant represents the task label key: STORAGE_PROVISIONING_TASK_LABEL */
	public static final String STORAGE_PROVISIONING_TASK_LABEL = "STORAGE_PROVISIONING_TASK.label";

	/** This Constant represents the task label : Create Datastore */	
	public static final String STORAGE_PROVISIONING_TASK_LABEL_VALUE = "Create Datastore";

	/* Constants for unmount task */
	/**
	 * This Constant represents the name given to STORAGE UNMOUNT TASK :
	 * STORAGE_UNMOUNT_TASK
	 */
	public static final String STORAGE_UNMOUNT_TASK = "STORAGE_UNMOUNT_TASK";

	/**
	 * This Constant represents the name given to STORAGE UNMOUNT EVENT :
	 * STORAGE_UNMOUNT_EVENT
	 */
	public static final String STORAGE_UNMOUNT_EVENT = "STORAGE_UNMOUNT_EVENT";

	/** This Constant represents the task category key: STORAGE_UNMOUNT_TASK_CATEGORY */
	public static final String STORAGE_UNMOUNT_TASK_CATEGORY = "STORAGE_UNMOUNT_TASK.category";

	/** This Constant represents the task label key: STORAGE_UNMOUNT_TASK_LABEL */
	public static final String STORAGE_UNMOUNT_TASK_LABEL = "STORAGE_UNMOUNT_TASK.label";

	/** This Constant represents the task label: Unmount Datastore */
	public static final String STORAGE_UNMOUNT_TASK_LABEL_VALUE = "Unmount Datastore";

	/* Constants for mount task */
	/**
	 * This Constant represents the name given to STORAGE MOUNT TASK :
	 * STORAGE_MOUNT_TASK
	 */
	public static final String STORAGE_MOUNT_TASK = "STORAGE_MOUNT_TASK";

	/**
	 * This Constant represents the name given to STORAGE MOUNT EVENT :
	 * STORAGE_MOUNT_EVENT
	 */
	public static final String STORAGE_MOUNT_EVENT = "STORAGE_MOUNT_EVENT";

	/** This Constant represents the task category key: STORAGE_MOUNT_TASK_CATEGORY */
	public static final String STORAGE_MOUNT_TASK_CATEGORY = "STORAGE_MOUNT_TASK.category";

	/** This Constant represents the task label key: STORAGE_MOUNT_TASK_LABEL */
	public static final String STORAGE_MOUNT_TASK_LABEL = "STORAGE_MOUNT_TASK.label";

	/** This Constant represents the task label: Mount Datastore */
	public static final String STORAGE_MOUNT_TASK_LABEL_VALUE = "Mount Datastore";

	/* Constants for restore datastore task */
	/**
	 * This Constant represents the name given to STORAGE RESTORE TASK :
	 * STORAGE_RESTORE_POINT_IN_TIME_TASK
	 */
	public static final String STORAGE_RESTORE_TASK = "STORAGE_RESTORE_POINT_IN_TIME_TASK";
	
	/**
	 * This Constant represents the name given to STORAGE RESTORE EVENT :
	 * STORAGE_RESTORE_POINT_IN_TIME_EVENT
	 */
	public static final String STORAGE_RESTORE_EVENT = "STORAGE_RESTORE_POINT_IN_TIME_EVENT";

	/** This Constant represents the task category key: STORAGE_RESTORE_TASK_CATEGORY */
	public static final String STORAGE_RESTORE_TASK_CATEGORY = "STORAGE_RESTORE_POINT_IN_TIME_TASK.category";

	/** This Constant represents the task label key: STORAGE_RESTORE_LABEL */
	public static final String STORAGE_RESTORE_LABEL = "STORAGE_RESTORE_POINT_IN_TIME_TASK.label";

	/**
	 * This Constant represents the task label: Restore Datastore
	 */
	public static final String STORAGE_RESTORE_TASK_LABEL_VALUE = "Restore Datastore";

	/* Constants for clone datastore task */
	/**
	 * This Constant represents the name given to STORAGE CLONE TASK :
	 * STORAGE_CLONE_TASK
	 */
	public static final String STORAGE_CLONE_TASK = "STORAGE_CLONE_TASK";

	/**
	 * This Constant represents the name given to STORAGE CLONE EVENT :
	 * STORAGE_CLONE_EVENT
	 */
	public static final String STORAGE_CLONE_EVENT = "STORAGE_CLONE_EVENT";

	/** This Constant represents the task category key: STORAGE_CLONE_TASK_CATEGORY */
	public static final String STORAGE_CLONE_TASK_CATEGORY = "STORAGE_CLONE_TASK.category";

	/** This Constant represents the task label key: STORAGE_CLONE_LABEL */
	public static final String STORAGE_CLONE_LABEL = "STORAGE_CLONE_TASK.label";

	/**
	 * This Constant represents the task label:Clone Datastore
	 */
	public static final String STORAGE_CLONE_TASK_LABEL_VALUE = "Clone Datastore";

	/* Constants for delete task */
	/**
	 * This Constant represents the name given to STORAGE DELETE TASK :
	 * STORAGE_DELETE_TASK
	 */
	public static final String STORAGE_DELETE_TASK = "STORAGE_DELETE_TASK";

	/**
	 * This Constant represents the name given to STORAGE DELETE EVENT :
	 * STORAGE_DELETE_EVENT
	 */
	public static final String STORAGE_DELETE_EVENT = "STORAGE_DELETE_EVENT";

	/** This Constant represents the task category key: STORAGE_DELETE_TASK_CATEGORY */
	public static final String STORAGE_DELETE_TASK_CATEGORY = "STORAGE_DELETE_TASK.category";

	/** This Constant represents the task label key: STORAGE_DELETE_LABEL */
	public static final String STORAGE_DELETE_LABEL = "STORAGE_DELETE_TASK.label";

	/**
	 * This Constant represents the task label: Delete Datastore
	 */
	public static final String STORAGE_DELETE_TASK_LABEL_VALUE = "Delete Datastore";

	/* Constants for edit task */
	/**
	 * This Constant represents the name given to STORAGE EDIT DATASTORE TASK :
	 * STORAGE_EDIT_DATASTORE_TASK
	 */
	public static final String STORAGE_EDIT_DATASTORE_TASK = "STORAGE_EDIT_DATASTORE_TASK";

	/**
	 * This Constant represents the name given to STORAGE EDIT DATASTORE EVENT
	 * : STORAGE_EDIT_DATASTORE_EVENT
	 */
	public static final String STORAGE_EDIT_DATASTORE_EVENT = "STORAGE_EDIT_DATASTORE_EVENT";

	/**
	 * This Constant represents the task category key: STORAGE_EDIT_DATASTORE_TASK_CATEGORY
	 */
	public static final String STORAGE_EDIT_DATASTORE_TASK_CATEGORY = "STORAGE_EDIT_DATASTORE_TASK.category";

	/** This Constant represents the task label key: STORAGE_EDIT_DATASTORE_LABEL */
	public static final String STORAGE_EDIT_DATASTORE_LABEL = "STORAGE_EDIT_DATASTORE_TASK.label";

	/** This Constant represents the task label: Edit Datastore */
	public static final String STORAGE_EDIT_DATASTORE_TASK_LABEL_VALUE = "Edit Datastore";

	/* Constants for take datastore point in time task */
	/**
	 * This Constant represents the name given to STORAGE CREATE DATASTORE TASK
	 * : STORAGE_CREATE_DATASTORE_TASK
	 */
	public static final String STORAGE_CREATE_DATASTORE_TASK = "STORAGE_CREATE_DATASTORE_TASK";

	/**
	 * This Constant represents the name given to STORAGE CREATE DATASTORE EVENT
	 * : STORAGE_CREATE_DATASTORE_EVENT
	 */
	public static final String STORAGE_CREATE_DATASTORE_EVENT = "STORAGE_CREATE_DATASTORE_EVENT";

	/**
	 * This Constant represents the task category key: STORAGE_CREATE_DATASTORE_TASK_CATEGORY
	 */
	public static final String STORAGE_CREATE_DATASTORE_TASK_CATEGORY = "STORAGE_CREATE_DATASTORE_TASK.category";

	/** This Constant represents the task label key: STORAGE_CREATE_DATASTORE_TASK_LABEL */
	public static final String STORAGE_CREATE_DATASTORE_TASK_LABEL = "STORAGE_CREATE_DATASTORE_TASK.label";

	/**
	 * This Constant represents the task label: Take Datastore Point In Time
	 */
	public static final String STORAGE_CREATE_DATASTORE_TASK_LABEL_VALUE = "Take Datastore Point In Time";

	/**
	 * Constants for representation of GB and TB size units on the storage
	 * array.
	 */
	public static final String STORAGE_GB_SIZE_UNIT = "GiB";
	
	/**
	 * Binary unit, spelled as the storage array labels sizes. "TiB" and "GiB" are powers of 1024,
	 * so 1 TiB = 1024 GiB, not 1000. Keep this spelling apart from the volume units below.
	 */
	public static final String STORAGE_TB_SIZE_UNIT = "TiB";
	
	/**
	 * Spelled "GB", unlike the "GiB" of STORAGE_GB_SIZE_UNIT. A size tagged with one cannot be
	 * matched to the other by string comparison, and the two must not be treated as the same
	 * token.
	 */
	public static final String VOLUME_GB_SIZE_UNIT = "GB";
	
	/**
	 * Pairs with VOLUME_GB_SIZE_UNIT the way STORAGE_TB_SIZE_UNIT pairs with STORAGE_GB_SIZE_UNIT.
	 * Editing one spelling of a pair without the other leaves the two units inconsistent.
	 */
	public static final String VOLUME_TB_SIZE_UNIT =  "TB";
	
	/**
	 * This Constant represents the name of volume in API Api response
	 */
	public static final String VOLUME_NAME = "volume-name";
	
	/**
	 * This Constant is the waiting time for the extent device path from
	 * vcenter
	 */
	public static final int WAIT_TIME_FOR_EXTENT_DEVICE_PATH = 20000;

	/**
	 * This Constant represents the address of the storage array Gui in URL
	 * format : https://{0}
	 */
	public static final String STORAGE_ARRAY_GUI_LINK = "https://{0}";
	
	/**
	 * This Constant represents the address of the storage array Cli , we needed
	 * address in a URL format instead of address format ('//' instead of ':')
	 * as vSphere client serenity takes address in a '//' format :
	 * ssh://{0}@{1}
	 */
	public static final String STORAGE_ARRAY_CLI_LINK = "ssh://{0}@{1}";
	
	/** Msg for uninstalling locally  */
	public static final String UNINSTALL_LOCALLY_MESSAGE = "Please use \"-unl\" option instead of \"-un\" if you "
			+ "want to remove the setup on local host and then manually unregister the plugin from vCenter server. "
			+ "Refer to the troubleshooting guide for details.";
	
	/** Line seperator  */
	public static final String LOG_SEPRATOR = "================================================================================================================================";
	
	/**
	 * Ids for CLI commands
	 */
	public static final String STORAGE_CLI_SHOW = "show";
	/**
	 * These values are literal lowercase tokens with hyphens. Any change to spelling, case or
	 * hyphens changes the text they stand for. The constant names abbreviate, so
	 * STORAGE_CLI_CONTR_ID holds "controller-id".
	 */
	public static final String STORAGE_CLI_VOLUMES = "volumes";
	public static final String STORAGE_CLI_IP_ADDRESS = "ip-address";
	/**
	 * The IPv6 link-local address has its own token, separate from STORAGE_CLI_IP_ADDRESS. One
	 * cannot stand in for the other.
	 */
	public static final String STORAGE_CLI_IPV6_LINK_LOCAL = "ip6-link-local-address";
	public static final String STORAGE_CLI_CONTR_ID = "controller-id";
	public static final String STORAGE_CLI_HEALTH = "health";
	public static final String STORAGE_CLI_NAME = "name";
	public static final String STORAGE_CLI_SERIAL_NO = "serial-number";
	public static final String STORAGE_CLI_BLOCKS = "blocks";
	public static final String STORAGE_CLI_INITIATOR = "initiator";
	/**
	 * The LUN ceilings below depend on the protocol: 255 for iSCSI and 1023 for FC and SAS. A
	 * value valid on one protocol can be out of range on another.
	 */
	public static final String  STORAGE_CLI_LUN = "lun";
	public static final String STORAGE_CLI_VALUE = "value";
	public static final String STORAGE_CLI_HOST =  "host";
	public static final String STORAGE_CLI_EXPAND = "expand";
	/**
	 * Singular "volume" is a separate token from the plural "volumes" held by STORAGE_CLI_VOLUMES.
	 * The two are not interchangeable.
	 */
	public static final String STORAGE_CLI_VOLUME = "volume";
	public static final String STORAGE_CLI_SIZE = "size";
	
	/**
	 * The value is mixed case as written, so an equals check against "ISCSI" or "iscsi" would not
	 * match it, while equalsIgnoreCase would. Changing its case changes which inputs compare
	 * equal.
	 */
	public static final String ISCSI_PROTOCOL = "iSCSI";
	
	/**
	 * The value is a camelCase key, unlike the hyphenated CLI tokens above. Do not rewrite it in
	 * their style, since that changes the key itself.
	 */
	public static final String CONTROLLER_IP = "controllerIP";
	/**
	 * Max LUN for iSCSI
	 */
	public static final Long MAX_LUN_ISCSI = 255L;
	/**
	 * Max LUN for fc and Sas
	 */
	public static final Long MAX_LUN_FC_SAS = 1023L;

	

	/**
	 * Constructor
	 * 
	 */
	private ApplicationConstants() {

	}
}
