/*
 * Holds the string names this plugin uses when talking to vCenter, plus an enum of host connection
 * states. These cover managed entity types, property paths, traversal spec names, authorization
 * role names and privilege resource file names. The class is final and has a private constructor,
 * so it serves only as a holder of static constants.
 */
package dorbevo.vmware;

/**
 * Constants to interact with the VMware VCenter
 */
public final class VMwareConstants {

    /** {@value}. */
    public static final String SERVICE_INSTANCE_NAME = "ServiceInstance";
    /** {@value}. */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_DATACENTER = "Datacenter";

    /** {@value}. */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_FOLDER = "Folder";

    /** {@value}. */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_HOST_SYSTEM = "HostSystem";

    /** {@value}. */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_HOST_STORAGE_SYSTEM = "HostStorageSystem";

    /** {@value}. */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_DATASTORE = "Datastore";

    /** {@value}. */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_CLUSTER = "ClusterComputeResource";

    /** {@value}. */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_VIRTUALMACHINE = "VirtualMachine";

    /**
     * VMwareDataService pairs this type with PROPERTY_INFO to read a task's TaskInfo while polling
     * it to completion.
     */
    public static final String VCENTER_MANAGED_ENTITY_TYPE_TASK = "Task";

    /** {@value}. */
    public static final String TRAVERSAL_SPEC_ENTITIES = "traverseEntities";

    /** {@value}. */
    public static final String TRAVERSAL_SPEC_VIEW = "view";

    /** {@value}. */
    public static final String TRAVERSAL_SPEC_CONTAINER_VIEW = "ContainerView";

    /** {@value}. */
    public static final String VMFS = "VMFS";
    /** {@value}. */
    public static final String PROPERTY_CONFIG_MANAGER = "configManager";

    /** {@value}. */
    public static final String PROPERTY_STORAGE_DEVICE_INFO = "storageDeviceInfo";

    /** {@value}. */
    public static final String PROPERTY_INFO = "info";
    public static final String PROPERTY_HOST = "host";
    /** {@value}. */
    public static final String PROPERTY_CONFIG = "config";

    /** {@value}. */
    public static final String PROPERTY_PARENT = "parent";

    /** {@value}. */
    public static final String PROPERTY_TYPE = "type";

    /** {@value}. */
    public static final String PROPERTY_NAME = "name";

    /** {@value}. */
    public static final String PROPERTY_DATASTORE = "datastore";

    /** {@value}. */
    public static final String VM = "vm";

    /** {@value}. */
    public static final String SUMMARY = "summary";

    /** {@value}. */
    public static final String RESOURCE_POOL = "resourcePool";

    /** {@value}. */
    public static final String RESOURCE_CONFIG = "resourceConfig";

    public static final String BROWSER = "browser";

    /** {@value}. */
    public static final String RUNTIME_CONNECTION_STATE = "runtime.connectionState";

    /** {@value}. */
    public static final String HOST_VERSION = "summary.config.product.apiVersion";

    /** ':' String. */
    public static final String COLON = ":";

    public static final String MAP_HOST = "hostMapping";

    public static final String RESIGNATURE_DATASTORE = "ResignatureDS";

    /**
     * Type name of the authorization manager; the privilegeList and roleList constants below name
     * the properties read from it for privileges and roles.
     */
    public static final String VCENTER_AUTHMANAGER_ENTITY_TYPE = "AuthorizationManager";

    public static final String VCENTER_AUTHMANAGER_PRIVILAGE_PROP = "privilegeList";

    public static final String VCENTER_AUTHMANAGER_ROLE_PROP = "roleList";

    /**
     * Role names are compared as exact strings, including their spaces and hyphen.
     */
    public static final String STORAGE_ADMIN_ROLE = "Storage Admin";

    public static final String STORAGE_READ_ONLY_ROLE = "Storage Read-only";

    public static final String STORAGE_NO_ACCESS_ROLE = "Storage No Access";

    public static final String VIEW_BASIC_INFO = "viewBasicInfo";

    /**
     * Appended by the constants below, so each resolves at compile time to a full file name, for
     * example "storagePrivilege_en.properties".
     */
    public static final String PROPERTY_FILE_EXTENSION=".properties";

    public static final String STORAGE_PRIVILEGE_PROPERTIES_IDS = "storagePrivilegeIDs" + PROPERTY_FILE_EXTENSION;

    /**
     * One privilege resource file per language code: de, en, fr, ja, ko and zh.
     */
    public static final String STORAGE_PRIVILEGE_DE_PROP = "storagePrivilege_de" + PROPERTY_FILE_EXTENSION;

    public static final String STORAGE_PRIVILEGE_EN_PROP = "storagePrivilege_en" + PROPERTY_FILE_EXTENSION;

    public static final String STORAGE_PRIVILEGE_FR_PROP = "storagePrivilege_fr" + PROPERTY_FILE_EXTENSION;

    public static final String STORAGE_PRIVILEGE_JA_PROP = "storagePrivilege_ja" + PROPERTY_FILE_EXTENSION;

    public static final String STORAGE_PRIVILEGE_KO_PROP = "storagePrivilege_ko" + PROPERTY_FILE_EXTENSION;

    public static final String STORAGE_PRIVILEGE_ZH_PROP = "storagePrivilege_zh" + PROPERTY_FILE_EXTENSION;

    /**
     * Prevents instantiation; every member is static.
     */
    private VMwareConstants() {
        //private constructor
    }

    /**
     * The enum name is lower case as it stands; its three values mirror the host states read
     * through RUNTIME_CONNECTION_STATE.
     */
    public static enum connectionStatus {
        CONNECTED, DISCONNECTED, NOT_RESPONDING
    }

}
