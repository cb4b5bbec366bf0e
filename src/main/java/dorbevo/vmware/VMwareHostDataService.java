/*
 * Gathers host details from vCenter for clusters, single hosts, datacenters and datastore mount or
 * unmount choices. VMwarePropertyProcessor supplies a host's config, summary and parent through
 * property-collector lookups, while VCenterApiService returns JSON listings of clusters,
 * datacenters and their hosts. Each listed host becomes a VCenterHostDetailsBO marked CONNECTED
 * and named by cluster where known. updateAdapterDetails then fills it with software iSCSI IQNs,
 * Fibre Channel WWNs, SAS WWNs and the host API version. The mount path reads a datastore through
 * VMwareDatastoreDataService and gets its protocol from HostStorageMappngService. It keeps the
 * not-yet-mounted hosts of the same datacenter that have an adapter for that protocol.
 */
package dorbevo.vmware;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostSerialAttachedHba;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import dorbevo.service.HostStorageMappngService;
import dorbevo.util.VCenterServerUtilities;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.model.HostSystemVMware;
import dorbevo.vmware.service.VCenterApiService;

@Service
public class VMwareHostDataService {

	private final static Logger LOGGER = LoggerFactory.getLogger(VMwareHostDataService.class);

	/**
	 * vmwarePropertyProcessor
	 */
	@Autowired
	private VMwarePropertyProcessor vmwarePropertyProcessor;

	/**
	 * Returns JSON strings for the REST listings of clusters, hosts and datacenters; every call
	 * passes the vCenter address from AppContext.
	 */
	@Autowired
	private VCenterApiService vCenterApiService;

	/**
	 * Supplies the host mounts of a datastore for the mount and unmount lookups.
	 */
	@Autowired
	VMwareDatastoreDataService datastoreDataService;

	/**
	 * Gives the protocol of a datastore as seen from one of its hosts.
	 */
	@Autowired
	HostStorageMappngService hostStorageMappingService;

	/**
	 * Constructor
	 * 
	 * @param vmwarePropertyProcessor
	 */
	public VMwareHostDataService(VMwarePropertyProcessor vmwarePropertyProcessor) {
		// Only the processor is passed in; the other three collaborators come from field
		// injection, so they are null until Spring finishes wiring the bean.
		this.vmwarePropertyProcessor = vmwarePropertyProcessor;
	}

	/**
	 *
	 * @param hostId
	 * @return HostSystemVMware
	 * @throws VCenterPropertyFetchException
	 */
	public HostSystemVMware getHostSystemManagedObjectInfo(String hostId) throws VCenterPropertyFetchException {
		// Any property vCenter leaves out of the result keeps its field null here.
		HostSystemVMware hsvm = new HostSystemVMware();
		// Object value is assigned as host id
		ManagedObjectReference hostMor = new ManagedObjectReference();
		hostMor.setType("HostSystem");
		hostMor.setValue(hostId);
		List<ObjectContent> hostDetails = vmwarePropertyProcessor.getDynamicPropArray(hostMor, "HostSystem", "config",
				"configManager", "datastore", "summary", "parent");

		for (ObjectContent hostObjContent : hostDetails) {
			List<DynamicProperty> hostPropSet = hostObjContent.getPropSet();
			// As in the datastore service, the chained maps are lazy and run only because the
			// final forEach consumes the stream. Each property passes through all four maps, and
			// only the one whose name matches sets a field.
			hostPropSet.stream().map(hostProp -> {
				if (hostProp.getName().equals("config")) {
					hsvm.setConfig(((HostConfigInfo) hostProp.getVal()));
				}
				return hostProp;
			}).map(hostProp -> {
				if (hostProp.getName().equals("configManager")) {
					hsvm.setConfigManager(((HostConfigManager) hostProp.getVal()));
				}
				return hostProp;
			}).map(hostProp -> {
				if (hostProp.getName().equals("parent")) {
					hsvm.setParent(((ManagedObjectReference) hostProp.getVal()));
				}
				return hostProp;
			}).map(hostProp -> {
				if (hostProp.getName().equals("datastore")) {
					hsvm.setDsArrayOfMOReference((ArrayOfManagedObjectReference) hostProp.getVal());
				}
				return hostProp;
			}).filter(hostProp -> (hostProp.getName().equals("summary")))
					.forEach(hostProp -> hsvm.setSummary((HostListSummary) hostProp.getVal()));
		}
		return hsvm;
	}

	public String getClusterName(String hostId) {
		LOGGER.info("START-> Get the Cluster Name for Host - {}", hostId);
		// Stays empty when the parent is not a ClusterComputeResource or when a fetch fails, since
		// the exception is only logged.
		String name = "";
		try {
			String clusterId = "";
			ManagedObjectReference hostMor = new ManagedObjectReference();
			hostMor.setType("HostSystem");
			hostMor.setValue(hostId);
			List<ObjectContent> hostDetails = vmwarePropertyProcessor.getDynamicPropArray(hostMor, "HostSystem",
					"parent");

			for (ObjectContent hostObjContent : hostDetails) {
				List<DynamicProperty> hostPropSet = hostObjContent.getPropSet();
				for (DynamicProperty dynamicProperty : hostPropSet) {
					if (dynamicProperty.getName().equalsIgnoreCase("parent")) {
						ManagedObjectReference mor = (ManagedObjectReference) dynamicProperty.getVal();
						if (mor.getType().equalsIgnoreCase("ClusterComputeResource")) {
							clusterId = mor.getValue();
						}
						// The loop stops at the first parent property whatever its type, so a
						// non-cluster parent leaves clusterId empty.
						break;
					}
				}
			}
			// Get the Name of the Cluster
			if (!clusterId.isEmpty()) {
				// A second fetch reads only the cluster's name property, keeping the first name
				// value found.
				ManagedObjectReference clusterMor = new ManagedObjectReference();
				clusterMor.setType("ClusterComputeResource");
				clusterMor.setValue(clusterId);
				List<ObjectContent> details = vmwarePropertyProcessor.getDynamicPropArray(clusterMor,
						"ClusterComputeResource", "name");
				for (ObjectContent objContent : details) {
					List<DynamicProperty> dynamicProperties = objContent.getPropSet();
					for (DynamicProperty dynamicProperty : dynamicProperties) {
						if (dynamicProperty.getName().equalsIgnoreCase("name")) {
							name = (String) dynamicProperty.getVal();
							break;
						}
					}
				}

			}
		} catch (VCenterPropertyFetchException ex) {
			LOGGER.error(ex.getMessage());
		}
		LOGGER.info("END-> Get the Cluster Name for Host - {} - Result - {}", hostId, name);
		return name;
	}

	public List<VCenterHostDetailsBO> getHostDetailsForCluster(String clusterId) {
		String methodName = "getHostDetailsForCluster";
		LOGGER.info(String.format("%s Called", methodName));
		// Stays an immutable empty list if the host listing has no value key or a JSON error
		// occurs; a new ArrayList is made only when value is present.
		List<VCenterHostDetailsBO> hostDetailsBOs = Collections.emptyList();
		try {
			// The cluster name is read once and copied into every host entry. A missing value or
			// name key throws JSONException, which ends the call with an empty list.
			String clusterDetails = vCenterApiService.getClustersById(AppContext.getVCenterIP(), clusterId);
			JSONObject clusterDettail = new JSONObject(clusterDetails);
			String clusterName = clusterDettail.getJSONObject("value").getString("name");
			String response = vCenterApiService.getHostsByClusterId(AppContext.getVCenterIP(), clusterId);
			JSONObject respJson = new JSONObject(response);

			if (respJson.has("value")) {
				hostDetailsBOs = new ArrayList<>();
				JSONArray hosts = respJson.getJSONArray("value");
				for (int i = 0; i < hosts.length(); i++) {
					JSONObject host = hosts.getJSONObject(i);
					VCenterHostDetailsBO vchdbo = new VCenterHostDetailsBO();
					vchdbo.setConnectionState(VMwareConstants.connectionStatus.CONNECTED.name());
					vchdbo.setClusterID(clusterId);
					vchdbo.setClusterName(clusterName);
					// The REST host field is the managed object id, reused for
					// updateAdapterDetails, while the name field is stored as the IP address.
					vchdbo.setHostID(host.getString("host"));
					vchdbo.setIpAddress(host.getString("name"));
					// Adds at least one property fetch per host after the two REST calls.
					updateAdapterDetails(host.getString("host"), vchdbo);
					hostDetailsBOs.add(vchdbo);
				}
			}

		} catch (JSONException ex) {
			LOGGER.error("Error in getHostDetailsForCluster", ex);
		}
		return hostDetailsBOs;

	}

	public List<VCenterHostDetailsBO> getHostDetails(String hostId) {
		String methodName = "getHostDetails";
		LOGGER.info(String.format("%s Called", methodName));
		List<VCenterHostDetailsBO> hostDetailsBOs = Collections.emptyList();
		try {
			// Each entry found uses hostId, not the entry's own host field, for the cluster name,
			// id and adapters.
			String response = vCenterApiService.getHostsById(AppContext.getVCenterIP(), hostId);
			JSONObject respJson = new JSONObject(response);

			if (respJson.has("value")) {
				hostDetailsBOs = new ArrayList<>();
				JSONArray hosts = respJson.getJSONArray("value");

				for (int i = 0; i < hosts.length(); i++) {
					JSONObject host = hosts.getJSONObject(i);
					VCenterHostDetailsBO vchdbo = new VCenterHostDetailsBO();
					vchdbo.setConnectionState(VMwareConstants.connectionStatus.CONNECTED.name());
					// The cluster id is left blank; only the name is looked up, through the host's
					// parent.
					vchdbo.setClusterID("");
					vchdbo.setClusterName(getClusterName(hostId));
					vchdbo.setHostID(hostId);
					vchdbo.setIpAddress(host.getString("name"));
					updateAdapterDetails(hostId, vchdbo);
					hostDetailsBOs.add(vchdbo);
				}
			}

		} catch (JSONException ex) {
			LOGGER.error("Error in getHostDetails", ex);
		}
		return hostDetailsBOs;

	}

	private void updateAdapterDetails(String hostId, VCenterHostDetailsBO vchdbo) {
		// Fills the IQN, FC and SAS lists of vchdbo in place and sets the API version; if the
		// fetch fails, the error is logged and vchdbo keeps what it had.
		try {
			HostSystemVMware hsvm = getHostSystemManagedObjectInfo(hostId);
			// A disconnected host may come without its config, and then it lists no adapters.
			List<HostHostBusAdapter> adapters = hsvm.getConfig() == null ? Collections.emptyList()
					: hsvm.getConfig().getStorageDevice().getHostBusAdapter();
			for (HostHostBusAdapter adapter : adapters) {
				// Only software-based iSCSI adapters contribute their IQN; other iSCSI adapters
				// add nothing.
				if (adapter instanceof HostInternetScsiHba) {
					if (((HostInternetScsiHba) adapter).isIsSoftwareBased()) {
						vchdbo.getHostISCSIAdapterIQNs().add(((HostInternetScsiHba) adapter).getIScsiName());
					}
				}
				if (adapter instanceof HostFibreChannelHba) {
					// For FC the port world wide name, not the node name, is stored after
					// conversion by dec2Hex.
					vchdbo.getHostFCAdapterWWNs().add(VCenterServerUtilities
							.dec2Hex(((HostFibreChannelHba) adapter).getPortWorldWideName()));
				}
				if (adapter instanceof HostSerialAttachedHba) {
					// Each SAS adapter adds two entries: its node WWN and the identifier
					// getNextSASIdentifier derives from it.
					vchdbo.getHostSerialAttachedWWNs()
							.add(((HostSerialAttachedHba) adapter).getNodeWorldWideName());
					String incrementedWwn = VCenterServerUtilities.getNextSASIdentifier(
							((HostSerialAttachedHba) adapter).getNodeWorldWideName());
					vchdbo.getHostSerialAttachedWWNs().add(incrementedWwn);
				}
			}
			// Read from the summary, which was fetched in the same call as config.
			vchdbo.setHostVersion(hsvm.getSummary().getConfig().getProduct().getApiVersion());
		} catch (VCenterPropertyFetchException ex) {
			LOGGER.error("Error while updating the WWN and IQN detaisl for the HostDetaislBO", ex);
		}
	}

	/**
	 * Get the HostDetailsBO for a specific Datastore
	 * Returns the details of the hosts on which the datastore is mounted and accessible.
	 */
	public List<VCenterHostDetailsBO> getHostDetailsForUnMount(String dsId) throws VCenterPropertyFetchException {
		List<VCenterHostDetailsBO> hostDetailsBOs = new ArrayList<>();
		DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(dsId);
		List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount().getDatastoreHostMount();
		// Adding all the hosts to which the DS is mounted
		for (DatastoreHostMount host : hostMounts) {
			// A host counts only if the datastore is both mounted and accessible there; a mounted
			// but inaccessible host is skipped.
			if (host.getMountInfo().isMounted() && host.getMountInfo().isAccessible()) {
				// Called with the host's managed object id, keeping only the first entry; an empty
				// result, such as after a JSON error, leaves the host out.
				List<VCenterHostDetailsBO> hostDetailsList = getHostDetails(host.getKey().getValue());
				if (!hostDetailsList.isEmpty()) {
					hostDetailsBOs.add(hostDetailsList.get(0));
				}
			}
		}
		return hostDetailsBOs;
	}

	/**
	 * Get the HostDetailsBO for a specific Datastore
	 * 1. Get datastore protocol info from hostStorageMappingService
	 * 2. Get the datacenter in which the host belongs
	 * 3. Get the list of host is the datacenter
	 * 4. Based on the protocol of the datastore finds the list of host which are ready for mount
	 */
	public List<VCenterHostDetailsBO> getHostDetailsForMount(String dsId) throws VCenterPropertyFetchException {
		List<VCenterHostDetailsBO> hostDetailsBOs = new ArrayList<>();
		DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(dsId);
		List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount().getDatastoreHostMount();
		// Holds every host where the datastore is mounted, accessible or not, so that those hosts
		// are excluded from the candidates below.
		Set<String> alreadyMountedHosts = new HashSet<>();
		String anyMountedHostForDS = null;
		// Collect Already mounted hosts
		for (DatastoreHostMount host : hostMounts) {
			if (host.getMountInfo().isMounted()) {
				alreadyMountedHosts.add(host.getKey().getValue());
			}
		}
		// Use the first host of the datastore to look up its protocol
		DatastoreHostMount host = hostMounts.get(0);
		anyMountedHostForDS = host.getKey().getValue();
		Map<String, String> datastoreInfo = hostStorageMappingService
				.getDatastoreInfoMountUnmount(host.getKey().getValue(), dsId);
		String protocolOfDS = datastoreInfo.get("protocol");

		// Get Datacenter for the host from one of the mounted host
		String datacenterForHost = getDatacenterForHost(anyMountedHostForDS);
		List<VCenterHostDetailsBO> allHostsInDatacenter = getHostDetailsForDatacenter(datacenterForHost,
				alreadyMountedHosts);
		// Get host details from the Datacenter and find the hosts which support the protocol of the datastore
		for (VCenterHostDetailsBO hostDetail : allHostsInDatacenter) {
			// iSCSI needs at least one software IQN and FC at least one FC WWN; any other value,
			// for example NFS, is handled as SAS and needs a SAS WWN. The comparison ignores case,
			// so "fc" also matches.
			if (protocolOfDS.equalsIgnoreCase("iSCSI")) {
				if (!hostDetail.getHostISCSIAdapterIQNs().isEmpty()) {
					hostDetailsBOs.add(hostDetail);
				}
			} else if (protocolOfDS.equalsIgnoreCase("FC")) {
				if (!hostDetail.getHostFCAdapterWWNs().isEmpty()) {
					hostDetailsBOs.add(hostDetail);
				}
			} else {
				if (!hostDetail.getHostSerialAttachedWWNs().isEmpty()) {
					hostDetailsBOs.add(hostDetail);
				}
			}
		}
		return hostDetailsBOs;
	}

	/**
	 * Get the Datacenter to which the host belongs
	 * @param hostId
	 * @return
	 */
	public String getDatacenterForHost(String hostId) {
		// Stays null when no datacenter lists the host, when the listing lacks value, or on a JSON
		// error.
		String datacenterId = null;
		String response = vCenterApiService.getDatacenters(AppContext.getVCenterIP());
		try {
			JSONObject respJson = new JSONObject(response);
			if (respJson.has("value")) {
				JSONArray datacenters = respJson.getJSONArray("value");
				String dcId = "";
				for (int i = 0; i < datacenters.length(); i++) {
					JSONObject datacenter = datacenters.getJSONObject(i);
					dcId = datacenter.getString("datacenter");
					// One host listing per datacenter, in listing order, until the host appears.
					// For example, with three datacenters and the host in the second, two host
					// listings are fetched.
					response = vCenterApiService.getHostsByDatacenterId(AppContext.getVCenterIP(), dcId);
					JSONObject innerJson = new JSONObject(response);
					if (innerJson.has("value")) {
						JSONArray hostArray = innerJson.getJSONArray("value");
						for (int j = 0; j < hostArray.length(); j++) {
							JSONObject host = hostArray.getJSONObject(j);
							// get returns the raw JSON value, which equals only when it is a
							// string identical to hostId.
							if (hostId.equals(host.get("host"))) {
								datacenterId = dcId;
								return datacenterId;
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			LOGGER.error("Error while getting the datacenter for host: ", ex);
		}
		return datacenterId;
	}

	/**
	 * Get the list of host details for the given Datacenter
	 * @param datacenterId
	 * @param hostsToExclude : This list has the already mount hosts
	 * @return
	 */
	public List<VCenterHostDetailsBO> getHostDetailsForDatacenter(String datacenterId, Set<String> hostsToExclude) {
		// Stays an immutable empty list when the listing has no value key or a JSON error occurs.
		List<VCenterHostDetailsBO> hostDetailsBOs = Collections.emptyList();
		try {
			String response = vCenterApiService.getHostsByDatacenterId(AppContext.getVCenterIP(), datacenterId);
			JSONObject respJson = new JSONObject(response);

			if (respJson.has("value")) {
				hostDetailsBOs = new ArrayList<>();
				JSONArray hosts = respJson.getJSONArray("value");
				for (int i = 0; i < hosts.length(); i++) {
					JSONObject host = hosts.getJSONObject(i);
					// The exclusion ids are mount-entry managed object ids, the same form as the
					// host field, so hosts that already mount the datastore are skipped.
					if (!hostsToExclude.contains(host.getString("host"))) {
						VCenterHostDetailsBO vchdbo = new VCenterHostDetailsBO();
						vchdbo.setConnectionState(VMwareConstants.connectionStatus.CONNECTED.name());
						vchdbo.setClusterID("");
						String hostId = host.getString("host");
						// Each kept host costs up to two property fetches for the cluster name and
						// one more for its adapters.
						vchdbo.setClusterName(getClusterName(hostId));
						vchdbo.setHostID(hostId);
						vchdbo.setIpAddress(host.getString("name"));
						updateAdapterDetails(host.getString("host"), vchdbo);
						hostDetailsBOs.add(vchdbo);
					}
				}
			}

		} catch (JSONException ex) {
			LOGGER.error("Error in getHostDetailsForCluster", ex);
		}
		return hostDetailsBOs;

	}

}
