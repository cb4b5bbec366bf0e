package dorbevo.util;

/**
 * This class gives vCenter REST APIs definitions.
 */
public final class VCenterApiConstants {
	//vCenter REST APIs
	/**
	 * Template that gives REST API for vCenter session creation.
	 */
	public static final String CIS_SESSION_API = "https://{0}/rest/com/vmware/cis/session";
	
	/**
	 * Template that gives REST API for vCenter operations.
	 */
	public static final String VCENTER_BASE_API = "https://{0}/rest/vcenter";
	
	/**
	 * Template that gives REST API for vCenter appliance service REST API.
	 */
	public static final String APPLIANCE_VMON_SERVICE_BASE_API = "https://{0}/rest/appliance/vmon/service";
	
	/**
	 * Template to filter hosts by cluster.
	 */
	public static final String GET_HOSTS_FILTER_BY_CLUSTER = "/host?filter.clusters={0}&filter.connection_states=CONNECTED";
	
	/**
	 * Template to filter hosts by data center.
	 */
	public static final String GET_HOSTS_FILTER_BY_DATACENTER = "/host?filter.datacenters={0}&filter.connection_states=CONNECTED";
	
	/**
	 * Template to filter hosts by host ID.
	 */
	public static final String GET_HOSTS_FILTER_BY_HOSTID = "/host?filter.hosts={0}&filter.connection_states=CONNECTED";
	
	/**
	 * Template to get datastore.
	 */
	public static final String GET_DATASTORE = "/datastore/{0}";
	
	/**
	 * Get all the datastores.
	 */
	public static final String GET_DATASTORES = "/datastore";
	
	/**
	 * Get all hosts.
	 */
	public static final String GET_HOSTS = "/host";
	
	/**
	 * Get all clusters.
	 */
	public static final String GET_CLUSTERS = "/cluster";
	
	/**
	 * Get all datacenters.
	 */
	public static final String GET_DATACENTERS = "/datacenter";
	
	/**
	 * Template to get appliance service details.
	 */
	public static final String GET_VMON_SERVICE = "/{0}";
	

	/**
	 * Template to stop the appliance service.
	 */
	public static final String STOP_VMON_SERVICE = "/{0}/stop";
	
	/**
	 * Template to start the appliance service.
	 */
	public static final String START_VMON_SERVICE = "/{0}/start";
	
	/**
   * vCenter SDK service URL.
   */
	public static final String VCENTER_REST_URL = "https://$ipAddress/sdk/vimService";
	
	/**
	 * vCenter plugin REST APIs
	 */
	public static final String DORBEVO_BASE_API = "https://{0}/ui/dorbevo/rest";
	
	/**
	 * vCenter plugin REST API for VC controller calls.
	 */
	public static final String DORBEVO_VC_CONTROLLER = "/vcController";
	
	/**
	 * vCenter plugin REST API for delete serenity query.
	 */
	public static final String DORBEVO_DELETE_SERENITY = "/deleteSerenity";
	

	/**
	 * Constructor
	 */
	private VCenterApiConstants() {}
}
