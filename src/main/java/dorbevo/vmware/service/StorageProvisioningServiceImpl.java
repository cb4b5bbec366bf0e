/*
 * Creates, mounts and expands VMFS datastores on ESXi hosts by calling the vCenter vim port, for
 * volumes reached over iSCSI or over FC/SAS. For an existing volume, each host's HBAs are
 * rescanned and the first host that shows an unresolved VMFS copy of the volume resignatures it,
 * and the result is renamed. Otherwise each host is rescanned and polled until the disk whose
 * canonical name holds the volume's NAA appears. VMFS is then created (or, when the VMFS version
 * is 0, an RDM is recorded) on the first host only. Mounting and expansion rescan every host the
 * same way and then mount the VMFS UUID or grow the extent once. Progress for every operation is
 * reported through the shared task key, and each step is capped so it stays at or below 90
 * percent.
 */
package dorbevo.vmware.service;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DuplicateNameFaultMsg;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaSendTarget;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostResignatureRescanResult;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostSerialAttachedHba;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.InvalidNameFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import dorbevo.application.ApplicationConstants;
import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.DatastoreMountUnMountDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.factory.RequestBuilder;
import dorbevo.model.InitiatorProtocol;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.model.StoragePool;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.RestClientService;
import dorbevo.vmware.VMwareDataService;
import dorbevo.vmware.VMwareDatastoreDataService;
import dorbevo.vmware.VMwareHostDataService;
import dorbevo.vmware.VMwareServiceContent;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.exception.VCenterTaskManagerException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.model.HostSystemVMware;
import dorbevo.vmware.task.service.VCenterTaskService;

@Service
public class StorageProvisioningServiceImpl implements StorageProvisioningService {
	private static final Logger LOGGER = LoggerFactory.getLogger(StorageProvisioningServiceImpl.class);
	/**
	 * Shared fragments for the debug and info log lines written by several methods.
	 */
	private static final String START = " START";
	private static final String DISCOVERING = "discovering... ";
	private static final String ADAPTERS = "adapters=";
	private static final String FORMAT = "{} {}";
	
	@Autowired
	private VMwareDataService vmwareDataService;
	
	@Autowired
	private VMwareHostDataService vMwareHostDataService;
	
	@Autowired
	private RestClientService restClientService;
	
	@Autowired
	private RequestBuilder requestBuilder;
	
	/**
	 * Stores progress percentages and descriptions against the task key passed into each public
	 * operation.
	 */
	@Autowired
	private VCenterTaskService vCenterTaskService;
	
	@Autowired
	private VMwareDatastoreDataService datastoreDataService;
	
	/**
	 * Supplies the protocol of an already mounted datastore, which expansion needs in order to
	 * choose which HBAs to rescan.
	 */
	@Autowired
	private HostStorageMappngService hostStorageMappingService;

	/**
	 * Gets the healthy iSCSI port IP and target id of the pool from the array, then tries
	 * resignaturing an existing volume before falling back to discovering and creating a new one.
	 * Any failure, including an empty host list (division by zero below), is rethrown as a new
	 * Exception that carries only the message. On success it always returns the same SUCCESS
	 * response.
	 */
	@Override
	public Response createISCSIDatastore(DatastoreDTO dto, String naaOfCreatedVolume, String taskKey , boolean isExistingVolume) throws Exception {
		final String methodName = "createISCSIDatastore";
		LOGGER.info(FORMAT, methodName, START);
		try {
			List<VCenterHostDetailsBO> hosts = dto.getHosts();
			String datastoreName = dto.getDatastoreName();
			int vmfsVersion = dto.getVmfsVersion(); 
			StoragePool pool = dto.getPool();
			RootResponse rootResponse = restClientService.sendRequest(dto.getStorageServerIP(), String.class,
					RootResponse.class, requestBuilder.getPortsData());
			// The list holds the port IP at index 0 and the target id at index 1. If no port on
			// the controller is healthy, the list is empty and get(0) throws, which ends the
			// method through the catch.
			List<String> data = getDataForDynamicDiscovery(pool, rootResponse, InitiatorProtocol.iSCSI);
			String portIPForDynamicDiscovery = data.get(0);
			String targetId = data.get(1);
			boolean lunFound = false;
			int diskBlockSize = 0;
			String hbaDevice = null;
			boolean isDatastoreAlreadyCreated = false;
			// Progress starts at 40, and each host adds an equal integer share of 50. For example,
			// 3 hosts give 16 each, so 40+48 = 88 after all hosts.
			vCenterTaskService.updateProgress(taskKey, 40);
			int currentTaskPercentage = 40 ;
			int taskPercentageForEachHost = 50/hosts.size();
			ManagedObjectReference dataStoreMor = null;
			boolean isDatastoreFoundForResignature = false;
			boolean isDatastoreRenameDone = false; 
			// Existing volume: the VMFS copy on it only shows up as unresolved after the host's
			// software iSCSI adapter is rescanned, so every host is rescanned before the
			// resignature is tried on it.
			if(isExistingVolume) {
				for (VCenterHostDetailsBO host : hosts) {
					ManagedObjectReference storagesystemMor = vmwareDataService
							.getStorageSystemForHost(host.getHostID());
					HostStorageDeviceInfo storageInfor = vmwareDataService
							.getStorageDeviceInfoFromHostStorageSystem(storagesystemMor);
					if (storageInfor.isSoftwareInternetScsiEnabled()) {
						LOGGER.debug(DISCOVERING);
						List<HostHostBusAdapter> adapters = storageInfor.getHostBusAdapter();
						LOGGER.debug(FORMAT, ADAPTERS, adapters);

						for (HostHostBusAdapter hostHostBusAdapter : adapters) {
							LOGGER.debug("hostHostBusAdapter= {}", hostHostBusAdapter);
							if (hostHostBusAdapter instanceof HostInternetScsiHba) {
								HostInternetScsiHba iSCSIHba = (HostInternetScsiHba) hostHostBusAdapter;
								if (iSCSIHba.isIsSoftwareBased()) {
									// Only the first software-based iSCSI adapter is rescanned.
									// Hardware iSCSI adapters are skipped.
									VMwareServiceContent.getInstance().getVimPort().rescanHba(storagesystemMor,
											hostHostBusAdapter.getDevice());
									break;
								}
							}
						}
					}
					// Resignature is tried host by host until one returns a datastore. After that,
					// later hosts are only rescanned and counted for progress.
					if(!isDatastoreFoundForResignature) {
						dataStoreMor = resignatureDataStore(naaOfCreatedVolume, host.getHostID());
					}
					// Resignature yields a datastore whose name was set by vCenter, so it is
					// renamed to the requested name exactly once.
					if(dataStoreMor != null && !isDatastoreRenameDone) {
						vCenterTaskService.setTaskDiscription(taskKey , "1001" , "VMFS file System on volume is mounted as Datastore");
						isDatastoreFoundForResignature = true;
						renameDataStore(dataStoreMor, dto.getDatastoreName());
						isDatastoreRenameDone = true;
					}
					// Progress only advances from the host where the resignature succeeded onward.
					// Hosts visited before it add nothing.
					if(isDatastoreFoundForResignature) {
						currentTaskPercentage = currentTaskPercentage + taskPercentageForEachHost;
						vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
					}
				}
			}
			// New-volume path. It also runs for an existing volume when no host produced a
			// resignatured datastore.
			if(!isDatastoreFoundForResignature) {
				for (VCenterHostDetailsBO host : hosts) {
					// Each host gets up to three polling passes of the wait loop below.
					int retriesToFetchDevicePath = 3;
					String hostId = host.getHostID();
					lunFound = false;
						String devicePath = null;
						diskBlockSize = 0;
						ManagedObjectReference datastoresystem = vmwareDataService.getHostDatastoreSystemForHost(hostId);
						ManagedObjectReference storagesystem = vmwareDataService.getStorageSystemForHost(hostId);
						HostSystemVMware hostSystem = vMwareHostDataService.getHostSystemManagedObjectInfo(hostId);
						List<HostHostBusAdapter> adapters = hostSystem.getConfig().getStorageDevice().getHostBusAdapter();
						// Takes the first software iSCSI adapter. If this host has none, hbaDevice
						// keeps the value found on the previous host, because it is declared
						// outside the loop.
						for (HostHostBusAdapter adapter : adapters) {
							if ((adapter instanceof HostInternetScsiHba)
									&& ((HostInternetScsiHba) adapter).isIsSoftwareBased()) {
								hbaDevice = adapter.getDevice();
								break;
							}
						}
						// Adds the array port as a send target and rescans, so the LUN can appear
						// before polling starts.
						discoverISCSITargetOnHost(portIPForDynamicDiscovery, hostId, hbaDevice);
						// VMFS is created from the first host that sees the LUN. Later hosts only
						// get target discovery and a progress step.
						if (!isDatastoreAlreadyCreated) {
							// Each pass rescans the adapter, waits, then lists the disks free for
							// VMFS and looks for one that matches the volume on the expected iSCSI
							// target.
							while (true) {
								VMwareServiceContent.getInstance().getVimPort().rescanHba(storagesystem, hbaDevice);
								Thread.sleep(ApplicationConstants.VCENTER_TASK_SLEEP_TIME_IN_MILLIS);
								List<HostScsiDisk> disks = VMwareServiceContent.getInstance().getVimPort()
										.queryAvailableDisksForVmfs(datastoresystem, null);
								LOGGER.info("found total available disks = {}", disks.size());
								HostStorageDeviceInfo storageInfo = vmwareDataService
										.getStorageDeviceInfoFromHostStorageSystem(storagesystem);
								if (storageInfo.isSoftwareInternetScsiEnabled()) {
									HostScsiTopology scsiTopo = storageInfo.getScsiTopology();
									for (HostScsiTopologyInterface adapter : scsiTopo.getAdapter()) {
										for (HostScsiDisk hostScsiDisk : disks) {
											// The NAA is lowercased before matching, because the
											// canonical names compared here are in lowercase.
											if (hostScsiDisk.getCanonicalName()
													.contains(naaOfCreatedVolume.toLowerCase(Locale.ENGLISH))) {
												for (HostScsiTopologyTarget target : adapter.getTarget()) {
													if ((target.getTransport()) instanceof HostInternetScsiTargetTransport) {
														HostInternetScsiTargetTransport targetTransport = (HostInternetScsiTargetTransport) target.getTransport();
														// Only targets whose iSCSI name equals the array's
														// target id count. This ties the disk to the chosen
														// port's target, not just to any path.
														if (targetId.equalsIgnoreCase(targetTransport.getIScsiName())) {
															for (HostScsiTopologyLun toplun : target.getLun()) {
																for (ScsiLun scsiLun : storageInfo.getScsiLun()) {
																	// A topology LUN key that contains the ScsiLun uuid,
																	// whose display name also holds the NAA, confirms
																	// that the disk is reachable through this target.
																	if (toplun.getScsiLun().contains(scsiLun.getUuid()) && scsiLun.getDisplayName().contains(naaOfCreatedVolume.toLowerCase(Locale.ENGLISH))) {
																		devicePath = hostScsiDisk.getDevicePath();
																		diskBlockSize = hostScsiDisk.getCapacity().getBlockSize();
																		break;
																	}
																}
																// A match counts as found only with a usable block
																// size. A device path with block size 0 ends the
																// loop below with an exception rather than another
																// pass.
																if (devicePath != null && diskBlockSize > 0) {
																	lunFound = true;
																	break;
																}
															}
															if (lunFound) {
																break;
															}
														} else {
															LOGGER.error("could not find the HostInternetScsiTargetTransport");
														}
													}
												}
											}
											if (lunFound) {
												break;
											}
										}
										if (lunFound) {
											break;
										}
									}
								}
								// retry only while the LUN is not yet visible on the host
								if (!lunFound) {
									// With 3 retries: a miss on pass 1 leaves 2 and loops, a miss
									// on pass 2 leaves 1 and loops, and a miss on pass 3 leaves 0
									// and falls through to the throw below.
									retriesToFetchDevicePath -= 1;
									if (devicePath == null && retriesToFetchDevicePath > 0) {
										continue;
									}
								}
								if (devicePath != null && diskBlockSize > 0) {
									// A VMFS version of 0 means the volume is to be used raw, so
									// no datastore is created and only the RDM description is set
									// on the task.
									if(vmfsVersion != 0) {
										List<VmfsDatastoreOption> vmfsOptions = VMwareServiceContent.getInstance().getVimPort().queryVmfsDatastoreCreateOptions(datastoresystem, devicePath, vmfsVersion); 
										// The first create option returned for the device is used
										// as is; only its volume name is replaced. An empty option
										// list makes get(0) throw.
										VmfsDatastoreCreateSpec spec = (VmfsDatastoreCreateSpec) vmfsOptions.get(0).getSpec();
										spec.getVmfs().setVolumeName(datastoreName);
										ManagedObjectReference datastoreMor = VMwareServiceContent.getInstance().getVimPort()
												.createVmfsDatastore(datastoresystem, spec);
										// Creation adds a fixed 30 on top of the per-host share.
										currentTaskPercentage += 30;
										vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);										
										if (datastoreMor == null) {
											LOGGER.error("datastore creation failed. Did not receive datastore object in return from create method.");
											throw new RuntimeException("Did not receive datastore object for datastore = " + datastoreName);
										}
										LOGGER.debug("datastore {} created successfully. Id on vcenter: {}", datastoreName,
												datastoreMor.getValue());
									} else {										
										vCenterTaskService.setTaskDiscription(taskKey , "1000" , "Created Raw Device Mapping (RDM) for the volume on selected hosts.");
										currentTaskPercentage += 30;
										vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
									}
									isDatastoreAlreadyCreated = true;
									break;
								} else {
									LOGGER.error("datastore creation failed. Failed to fetch device path for further mapping.");
									throw new RuntimeException("Failed to fetch device path for datastore = " + dto.getDatastoreName());
								}
							}
						}
						// Caps progress at 90 so that completion is left to the caller. For
						// example, with 1 host: 40+30 = 70, then 70+50 = 120, which is capped to
						// 90.
						if(currentTaskPercentage + taskPercentageForEachHost > Integer.valueOf(90)) {
							currentTaskPercentage = 90;
						} else {
							currentTaskPercentage = Integer.valueOf(currentTaskPercentage) + taskPercentageForEachHost;
						}
						vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to create Datastore due to error: {}", e.getMessage());
			throw new Exception(e.getMessage());
		}
		return new Response(Status.SUCCESS, "ds.creation.successful" ,null);
	}

	/**
	 * Turns a comma-separated list of target IPs into iSCSI send targets and registers them on the
	 * given HBA when software iSCSI is enabled. A null list gives an empty target list. The HBA
	 * name passed in is returned unchanged.
	 */
	public String discoverISCSITargetOnHost(String iscsiTargetIp, String hostId, String hba) throws Exception {
		LOGGER.info("discoverISCSITargetOnHost with all IPs = {} hostId = {}", iscsiTargetIp , hostId);
		String hbaDevice = hba;
		try {
			ManagedObjectReference storagesystem = vmwareDataService.getStorageSystemForHost(hostId);
			LOGGER.debug("storagesystem {} {}", storagesystem.getType(), storagesystem.getValue());
			
			LOGGER.debug("after rescan hba - storagesystem {} {}", storagesystem.getType(), storagesystem.getValue());
			
			List<HostInternetScsiHbaSendTarget> targetList = new ArrayList<HostInternetScsiHbaSendTarget>();
			String selectedStorageServer = iscsiTargetIp;
			// For example, "a,b" becomes two send targets. Entries are used as split, without
			// trimming spaces.
			if(selectedStorageServer !=null && selectedStorageServer.contains(",")){
				String[] allStorageIPs = selectedStorageServer.split(",");
				for (String storageIP : allStorageIPs) {
					HostInternetScsiHbaSendTarget target = new HostInternetScsiHbaSendTarget();
					target.setAddress(storageIP);
					LOGGER.debug("target list has now {}",target.getAddress());
					targetList.add(target);
				}
			}
			else if(selectedStorageServer!=null){
				HostInternetScsiHbaSendTarget target = new HostInternetScsiHbaSendTarget();
				target.setAddress(selectedStorageServer);
				LOGGER.debug("target list has now {}",target.getAddress());
				targetList.add(target);
			}
			
			LOGGER.debug("total size of target list = {}", targetList.size());
			HostStorageDeviceInfo storageInfo = vmwareDataService.getStorageDeviceInfoFromHostStorageSystem(storagesystem);
			LOGGER.debug("received storageInfo = {}", storageInfo);
			// If software iSCSI is disabled on the host, no targets are added and no rescan is
			// done, but the method still returns normally.
			if (storageInfo.isSoftwareInternetScsiEnabled()) {
				LOGGER.debug(DISCOVERING);
				List<HostHostBusAdapter> adapters = storageInfo.getHostBusAdapter();
				LOGGER.debug(FORMAT, ADAPTERS, adapters);

				for (HostHostBusAdapter hostHostBusAdapter : adapters) {
					LOGGER.debug("hostHostBusAdapter={}", hostHostBusAdapter);
					if (hostHostBusAdapter instanceof HostInternetScsiHba) {
						HostInternetScsiHba iSCSIHba = (HostInternetScsiHba) hostHostBusAdapter;
						if (iSCSIHba.isIsSoftwareBased()) {
							// The loop only confirms that a software iSCSI adapter exists. Targets
							// are added to, and rescans run on, the HBA name passed by the caller.
							processISCSISoftwareAdapterForTarget(storagesystem, targetList, hbaDevice);
							VMwareServiceContent.getInstance().getVimPort().rescanHba(storagesystem, hbaDevice);
							break;
						}
					}
				}
			}
		} catch(Exception e) {
			LOGGER.error("Exception occurred while discovering targets on host." + e.getMessage());
			throw e;
		}
		LOGGER.info("completed the discoverISCSITargetOnHost for host {}", hostId);
		return hbaDevice;
	}
	
	/**
	 * Registers the whole send-target list on one HBA in a single vim call.
	 */
	private void processISCSISoftwareAdapterForTarget(ManagedObjectReference storagesystem,
			List<HostInternetScsiHbaSendTarget> targetList, String hbaDevice)
			throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg, InterruptedException, VCenterServiceContentException, VCenterSecurityException {
		LOGGER.debug("received hbaDevice = {}",hbaDevice);
		VMwareServiceContent.getInstance().getVimPort().addInternetScsiSendTargets(storagesystem, hbaDevice,
					targetList);
	}
	
	/**
	 * Scans the array's port objects for the first port whose controller equals the pool and whose
	 * numeric health is "0", and returns its IP and target id. The controller, health and
	 * target-id properties are read from the outer "port" object, while the IP comes from its
	 * inner object of the protocol's port type. If no port qualifies, the list is empty.
	 */
	private List<String> getDataForDynamicDiscovery(StoragePool pool, RootResponse rootResponse, InitiatorProtocol protocol){
		List<String> data = new ArrayList<>();
		String protocolToLook = "";
		// Any protocol other than iSCSI is looked up as an FC port.
		if(protocol.name().equals(InitiatorProtocol.iSCSI+"")) {
			protocolToLook = "iscsi-port";
		} else {
			protocolToLook = "fc-port";
		}
		boolean isPortHealthOK = false;
		boolean isProperControllerFound = false;
		String targetId = "";
		String portIp = "";
		for(RootObject ro : rootResponse.getRootObjects()){
			// Flags and target id are reset for each port, so a match needs all of its values from
			// the same port.
			isPortHealthOK = false;
			isProperControllerFound = false;
			targetId = "";
			if(ro.getBasetype().equalsIgnoreCase("port")){
				for(RootObject innerRootObject:ro.getRootObjects()){
					if(innerRootObject.getBasetype().equalsIgnoreCase(protocolToLook)){
						for(Property innerRootObjectProperty:innerRootObject.getProperties()){
							if(innerRootObjectProperty.getName().equalsIgnoreCase("ip-address")){
								portIp = innerRootObjectProperty.getContent();
								break;
							}
						}
						for(Property p:ro.getProperties()){
							if(p.getName().equalsIgnoreCase("controller")){
								if(p.getContent().equalsIgnoreCase(pool.toString()))
									isProperControllerFound = true;
							}
							if(p.getName().equalsIgnoreCase("health-numeric")){
								if(p.getContent().equalsIgnoreCase("0"))
									isPortHealthOK = true;
							}
							if(p.getName().equalsIgnoreCase("target-id")){
								targetId = p.getContent();
							}
						}
					}
				}
			}
			// Stops at the first qualifying port, so later healthy ports are never returned.
			if(isProperControllerFound && isPortHealthOK){
				data.add(portIp);
				data.add(targetId);
				break;
			}
		}
		return data;
	}
	
	/**
	 * The FC/SAS counterpart of iSCSI creation. It has the same resignature-first flow, but
	 * adapters are chosen by protocol ("FC" means Fibre Channel HBAs, "SAS" means serial-attached
	 * HBAs) and any disk carrying the NAA behind a target is accepted. Progress starts at 40 and
	 * adds 50/hosts.size() per host with no cap and no creation bonus. For example, 2 hosts give
	 * 40, 65, 90. Failures are rethrown as a new Exception with the message only.
	 */
	@Override
	public Response createFCDatastore(DatastoreDTO dto, String naaOfCreatedVolume, String taskKey , boolean isExistingVolume) throws Exception {
		final String methodName = "createFDatastore";
		LOGGER.debug(FORMAT, methodName, START);
		try {
			int diskBlockSize = 0;
			final String protocol =  dto.getInitiatorProtocol();
			List<VCenterHostDetailsBO> hosts = dto.getHosts();
			String datastoreName = dto.getDatastoreName();
			int vmfsVersion = dto.getVmfsVersion();
			List<String> hbaDevices = null;
			vCenterTaskService.updateProgress(taskKey, 40);
			int currentTaskPercentage = 40 ;
			int taskPercentageForEachHost = 50/hosts.size();
			ManagedObjectReference dataStoreMor = null;
			boolean isFcSasDatastoreFoundForResignature = false;
			boolean isFcSasDatastoreRenameDone = false;
			// The adapter list is cleared per host, because it is reused across the loop.
			if (isExistingVolume) {
				List<String> hbaDevicesList = new ArrayList<>();
				for (VCenterHostDetailsBO esxiHost : hosts) {
					hbaDevicesList.clear();
					ManagedObjectReference storagesystMor = vmwareDataService
							.getStorageSystemForHost(esxiHost.getHostID());
					HostStorageDeviceInfo storageInfor = vmwareDataService
							.getStorageDeviceInfoFromHostStorageSystem(storagesystMor);
					LOGGER.debug(DISCOVERING);
					List<HostHostBusAdapter> adapters = storageInfor.getHostBusAdapter();
					LOGGER.debug(FORMAT, ADAPTERS, adapters);
					for (HostHostBusAdapter adapter : adapters) {
						// With a protocol other than FC or SAS no adapter matches, which leads to
						// a rescan of all HBAs instead.
						if(((adapter instanceof HostFibreChannelHba) && protocol.equalsIgnoreCase("FC")) || ((adapter instanceof HostSerialAttachedHba) && protocol.equalsIgnoreCase("SAS"))) {
							hbaDevicesList.add(adapter.getDevice());
						}
					}
					if (hbaDevicesList.isEmpty()) {
						VMwareServiceContent.getInstance().getVimPort().rescanAllHba(storagesystMor);
					}
					else {
						for (String pathOfDevice : hbaDevicesList) {
							VMwareServiceContent.getInstance().getVimPort().rescanHba(storagesystMor, pathOfDevice);
						}
					}
					// As in the iSCSI path, resignature stops being tried once a host returns a
					// datastore, and the rename happens once.
					if(!isFcSasDatastoreFoundForResignature) {
						dataStoreMor = resignatureDataStore(naaOfCreatedVolume, esxiHost.getHostID());
					}
					if(dataStoreMor != null && !isFcSasDatastoreRenameDone) {
						vCenterTaskService.setTaskDiscription(taskKey , "1001" , "VMFS file System on volume is mounted as Datastore");
						isFcSasDatastoreFoundForResignature = true;
						renameDataStore(dataStoreMor, dto.getDatastoreName());
						isFcSasDatastoreRenameDone = true;
					}
					if(isFcSasDatastoreFoundForResignature) {
						currentTaskPercentage = currentTaskPercentage + taskPercentageForEachHost;
						vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
					}
				}
			}
			// Runs only when no resignatured datastore was produced, either because the volume is
			// new or because resignature found nothing on any host.
			if(!isFcSasDatastoreFoundForResignature && !isFcSasDatastoreRenameDone) {
				boolean isDatastoreAlreadyCreated = false;
				for (VCenterHostDetailsBO host : dto.getHosts()) {
					int retriesToFetchDevicePath = 3;
					hbaDevices = new ArrayList<>();
					String hostId = host.getHostID();
					String devicePath = null;
					diskBlockSize = 0;
					ManagedObjectReference datastoresystem = vmwareDataService.getHostDatastoreSystemForHost(hostId);
					ManagedObjectReference storagesystem = vmwareDataService.getStorageSystemForHost(hostId);
					HostSystemVMware hostSystem = vMwareHostDataService.getHostSystemManagedObjectInfo(hostId);
					List<HostHostBusAdapter> adapters = hostSystem.getConfig().getStorageDevice().getHostBusAdapter();
					for (HostHostBusAdapter adapter : adapters) {
						if(((adapter instanceof HostFibreChannelHba) && protocol.equalsIgnoreCase("FC")) || ((adapter instanceof HostSerialAttachedHba) && protocol.equalsIgnoreCase("SAS"))) {
							hbaDevices.add(adapter.getDevice());
						}
					}
					if (hbaDevices.isEmpty()) {
						VMwareServiceContent.getInstance().getVimPort().rescanAllHba(storagesystem);
					}
					else {
						for (String pathOfDevice : hbaDevices) {
							VMwareServiceContent.getInstance().getVimPort().rescanHba(storagesystem, pathOfDevice);
						}
					}
					// The rescan and wait happen once per host. The polling loop below only
					// re-reads storage info and disks, with no further rescan or sleep between
					// passes.
					Thread.sleep(ApplicationConstants.VCENTER_TASK_SLEEP_TIME_IN_MILLIS);
					if (!isDatastoreAlreadyCreated) {
						while (true) {
							HostStorageDeviceInfo storageInfo = vmwareDataService
									.getStorageDeviceInfoFromHostStorageSystem(storagesystem);
							List<HostScsiDisk> disks = VMwareServiceContent.getInstance().getVimPort()
									.queryAvailableDisksForVmfs(datastoresystem, null);
							HostScsiTopology scsiTopo = storageInfo.getScsiTopology();
							boolean isDevicePathFound = false;
							// Only adapters with at least one target are considered. Any free disk
							// whose canonical name holds the lowercased NAA is taken, with no
							// check of target identity.
							for (HostScsiTopologyInterface topoInterface : scsiTopo.getAdapter()) {
										if (topoInterface.getTarget() != null && !topoInterface.getTarget().isEmpty()) {
											for (HostScsiDisk hostScsiDisk : disks) {
												if (hostScsiDisk.getCanonicalName().contains(naaOfCreatedVolume.toLowerCase(Locale.ENGLISH))) {
													devicePath = hostScsiDisk.getDevicePath();
													diskBlockSize = hostScsiDisk.getCapacity().getBlockSize();
													isDevicePathFound = true;
													break;
												}
											}
										}
								if(isDevicePathFound) {
									break;
								}
							}
							// Retries drop on every pass. Up to three passes run while no device
							// path is found, then the throw below is reached.
							retriesToFetchDevicePath -= 1;
							if (devicePath == null && retriesToFetchDevicePath > 0) {
								continue;
							}
							// A found path with a block size of 0 is treated the same as no path
							// and fails the operation.
							if (devicePath != null && diskBlockSize > 0) {
								if(vmfsVersion != 0) {
									List<VmfsDatastoreOption> vmfsOptions = VMwareServiceContent.getInstance().getVimPort().queryVmfsDatastoreCreateOptions(datastoresystem, devicePath, vmfsVersion); 
									VmfsDatastoreCreateSpec spec = (VmfsDatastoreCreateSpec) vmfsOptions.get(0).getSpec();
									spec.getVmfs().setVolumeName(datastoreName);
									ManagedObjectReference datastoreMor = VMwareServiceContent.getInstance().getVimPort()
											.createVmfsDatastore(datastoresystem, spec);									
									if (datastoreMor == null) {
										LOGGER.error("datastore creation failed. Did not receive datastore object in return from create method.");
										throw new Exception("Did not receive datastore object for datastore = " + datastoreName);
									}
									LOGGER.debug("datastore {} created successfully. Id on vcenter: {}", datastoreName,
											datastoreMor.getValue());
								} else {										
									vCenterTaskService.setTaskDiscription(taskKey , "1000" , "Created Raw Device Mapping (RDM) for the volume on selected hosts.");
								}
								// Later hosts skip creation and only rescan and add their progress
								// share.
								isDatastoreAlreadyCreated = true;
								break;
							} else {
								LOGGER.error("datastore creation failed. Failed to fetch device path for further mapping.");
								throw new Exception("Failed to fetch device path for datastore = " + datastoreName);
							}
						}
					}
					currentTaskPercentage = currentTaskPercentage + taskPercentageForEachHost;
					vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
				}
			}
		} catch (Exception ex) {
			LOGGER.error("Failed to create Datastore due to error: {}", ex.getMessage());
			throw new Exception(ex.getMessage());
		}
		LOGGER.debug(FORMAT, methodName, "END");
		return new Response(Status.SUCCESS, "ds.creation.successful", null);
	}	
	
	

	/**
	 * Rescans each host and mounts the VMFS volume by UUID wherever the datastore is not already
	 * mounted. It reads "mountDSDto", "dsProtocol", "poolNameForVolume", "taskKey", "vmfsUUID"
	 * and, for iSCSI, "storageIpForVolume" from the map. Progress starts at 50, and each host adds
	 * 40/hosts.size(), capped at 90. Errors are rethrown as a new Exception with the message only.
	 */
	@Override
	public Response mountDatastore(HashMap<String, Object> parameters) throws Exception {
		final String methodName = "mountDatastore";
		LOGGER.debug("{} START", methodName);
		try {
			DatastoreMountUnMountDTO dto = (DatastoreMountUnMountDTO) parameters.get("mountDSDto");
			final String dsProtocol = (String) parameters.get("dsProtocol");
			List<VCenterHostDetailsBO> hosts = dto.getHosts();
			// StoragePool.valueOf throws if the pool name is missing or is not a constant name,
			// and that ends the mount.
			final StoragePool poolForVolume = StoragePool.valueOf((String) parameters.get("poolNameForVolume"));
			String portIPForDynamicDiscovery = null; 
			if(dsProtocol.equalsIgnoreCase("iSCSI")) {
				RootResponse rootResponse = restClientService.sendRequest((String) parameters.get("storageIpForVolume"),
						String.class, RootResponse.class, requestBuilder.getPortsData());
				LOGGER.debug("Getting data for dynamic discovery");
				// InitiatorProtocol.valueOf needs the exact constant spelling. The check above
				// ignores case, but a value such as "iscsi" would pass it and then fail here.
				List<String> data = getDataForDynamicDiscovery(poolForVolume, rootResponse, InitiatorProtocol.valueOf(dsProtocol));
				portIPForDynamicDiscovery = data.get(0);
				LOGGER.debug("Got the data for dynamic discovery : portIPForDynamicDiscover : {}", portIPForDynamicDiscovery);
			}
			final String taskKey = (String)parameters.get("taskKey");
			final String vmfsUUID = (String)parameters.get("vmfsUUID");
			String hbaDeviceForISCSI = null;
			List<String> hbaDevicesForFCAndSAS = new ArrayList<>(); 
			vCenterTaskService.updateProgress(taskKey, 50);
			int currentTaskPercentage = 50;
			int taskPercentageForEachHost = 40/hosts.size();
			boolean isDatastoreMounted = false;
				for (VCenterHostDetailsBO host : hosts) {
					// Cleared per host because the list is shared across iterations.
					// hbaDeviceForISCSI is not reset, so a host without a software adapter reuses
					// the previous host's name.
					hbaDevicesForFCAndSAS.clear();
					String hostId = host.getHostID();
					ManagedObjectReference storagesystem = vmwareDataService.getStorageSystemForHost(hostId);
					HostSystemVMware hostSystem = vMwareHostDataService.getHostSystemManagedObjectInfo(hostId);
					List<HostHostBusAdapter> adapters = hostSystem.getConfig().getStorageDevice().getHostBusAdapter();
					for (HostHostBusAdapter adapter : adapters) {
						// Any protocol that is neither iSCSI nor FC is treated as SAS.
						if(!dsProtocol.equalsIgnoreCase("iSCSI")) {
							if(dsProtocol.equalsIgnoreCase("FC")) {
								if((adapter instanceof HostFibreChannelHba)) {
									hbaDevicesForFCAndSAS.add(adapter.getDevice());
								}
							}
							else {
								if((adapter instanceof HostSerialAttachedHba)) {
									hbaDevicesForFCAndSAS.add(adapter.getDevice());
								}
							}
						}
						else if((adapter instanceof HostInternetScsiHba) && ((HostInternetScsiHba) adapter).isIsSoftwareBased()) {
							hbaDeviceForISCSI = adapter.getDevice();
							break;
						}
					}
					LOGGER.debug("Rescanning HBA and VMFS");
					// iSCSI adds the send target and rescans the adapter, then rescans VMFS.
					// FC/SAS rescans each matching HBA and then VMFS. With no matching HBA, only a
					// full HBA rescan runs.
					if(dsProtocol.equalsIgnoreCase("iSCSI")) {
						discoverISCSITargetOnHost(portIPForDynamicDiscovery, hostId, hbaDeviceForISCSI);
						VMwareServiceContent.getInstance().getVimPort().rescanVmfs(storagesystem);
					} else {
						if (hbaDevicesForFCAndSAS.isEmpty()) {
							VMwareServiceContent.getInstance().getVimPort().rescanAllHba(storagesystem);
						} else {
							for (String pathOfDevice : hbaDevicesForFCAndSAS) {
								VMwareServiceContent.getInstance().getVimPort().rescanHba(storagesystem, pathOfDevice);
							}
							VMwareServiceContent.getInstance().getVimPort().rescanVmfs(storagesystem);
						}
					}
					// Fixed wait so the rescans can settle before mount state is read from
					// vCenter.
					Thread.sleep(5000);
					LOGGER.debug("Rescaned HBA and VMFS");
					LOGGER.debug("Checking if datastore is mounted or not");
					// A host missing from the datastore's host mounts also reads as not mounted,
					// so a mount is attempted on it.
					isDatastoreMounted = isDatastoreIsMountedOnHost(hostId, dto.getDatastoreID());
					LOGGER.debug("Datastore mounted ? : {}", isDatastoreMounted);
					if(!isDatastoreMounted) {
						VMwareServiceContent.getInstance().getVimPort().mountVmfsVolume(storagesystem, vmfsUUID);
					}
					if(currentTaskPercentage + taskPercentageForEachHost > Integer.valueOf(90)) {
						currentTaskPercentage = 90;
					} else {
						currentTaskPercentage = Integer.valueOf(currentTaskPercentage) + taskPercentageForEachHost;
					}
					vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
				}
				// Sets 90 at the end even when the per-host steps stopped below it, for example
				// 50+3×13 = 89.
				vCenterTaskService.updateProgress(taskKey, 90);
			}
			catch (Exception ex) {
				LOGGER.error("Failed to mount Datastore due to error: {}", ex.getMessage());
				throw new Exception(ex.getMessage());
			}
		return new Response(Status.SUCCESS, "datastore.mounted.successfully", null);
	}
	
	/**
	 * Looks up the datastore's host mounts and returns the mounted flag of the first entry whose
	 * host reference value equals hostId. If no entry matches, it returns false.
	 */
	public boolean isDatastoreIsMountedOnHost(String hostId, String datastoreId) throws VCenterPropertyFetchException {
		boolean isDatastoreMounted = false;
		DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(datastoreId);
		List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount().getDatastoreHostMount();
		for(DatastoreHostMount hostsMount : hostMounts) {
			if(hostId.equals(hostsMount.getKey().getValue())) {
				isDatastoreMounted = hostsMount.getMountInfo().isMounted();
				break;
			}
		}
		return isDatastoreMounted;
	}
	
	/**
	 * Looks on the host for an unresolved VMFS volume (a VMFS copy whose signature no longer
	 * matches its device) backed by the given WWN. If one is found it resignatures it and returns
	 * the new datastore reference; otherwise it returns null. Up to three polls are made, each
	 * starting with a sleep, so a miss costs three sleep periods.
	 */
	private ManagedObjectReference resignatureDataStore(String volumeWWN, String hostID) throws Exception {
		LOGGER.info("In resignatureDataStore()---->");
		ManagedObjectReference newDSMOr=null;
		ManagedObjectReference datastoresystem = vmwareDataService.getHostDatastoreSystemForHost(hostID);
		List<HostUnresolvedVmfsVolume> unresolvedVolumeList = null;
		int attemptsToCheckExtentDevicePath = 3;
		String extentDevicePath = null;
		ManagedObjectReference storagesystem = vmwareDataService.getStorageSystemForHost(hostID);
		while(attemptsToCheckExtentDevicePath!=0) {
			Thread.sleep(ApplicationConstants.VCENTER_TASK_SLEEP_TIME_IN_MILLIS);
			unresolvedVolumeList = VMwareServiceContent.getInstance().getVimPort().queryUnresolvedVmfsVolume(storagesystem);
			for (int i = 0; i < unresolvedVolumeList.size(); i++) {
				HostUnresolvedVmfsVolume unresolvedVolume = unresolvedVolumeList.get(i);
				// Only the first extent of each unresolved volume is checked against the WWN.
				HostUnresolvedVmfsExtent hostUnresolvedVmfsExtent = unresolvedVolume.getExtent().get(0);
				// Only the part of the path before the first colon is compared, so for a path of
				// the form X:1, X must end with the lowercased WWN.
				String[] splitExtentDevicePath = hostUnresolvedVmfsExtent.getDevicePath().split(":");
				if(splitExtentDevicePath[0].endsWith(volumeWWN.toLowerCase(Locale.ENGLISH))) {
					extentDevicePath = hostUnresolvedVmfsExtent.getDevicePath();
					break;
				}
			}
			if(extentDevicePath!=null) {
				break;
			}
			attemptsToCheckExtentDevicePath--;
		}
		if(extentDevicePath!=null) {
			HostUnresolvedVmfsResignatureSpec resignatureSpec = new HostUnresolvedVmfsResignatureSpec();
			resignatureSpec.getExtentDevicePath().add(extentDevicePath);
			// The resignature runs as a vCenter task. The wait returns its TaskInfo, whose result
			// holds the new datastore reference.
			ManagedObjectReference taskResult = VMwareServiceContent.getInstance().getVimPort().resignatureUnresolvedVmfsVolumeTask(datastoresystem, resignatureSpec);
			TaskInfo taskinfo = vmwareDataService.waitForTaskToCompleteAndReturnTaskInfo(taskResult);
			HostResignatureRescanResult result = (HostResignatureRescanResult)taskinfo.getResult();
			newDSMOr = result.getResult();
			LOGGER.info("Successfully Resignatured the Datastore");
		}
		else {
			LOGGER.info("Not able to Resignatured the Datastore on host - {}", hostID);
		}
		return newDSMOr;
	}
	
	/**
	 * Renames the datastore in one vim call. Any fault propagates to the caller's catch.
	 */
	private void  renameDataStore( ManagedObjectReference datastoreMOR, String dsName) throws Exception{
		LOGGER.info("In renameDataStore()------->"); 
		VMwareServiceContent.getInstance().getVimPort().renameDatastore(datastoreMOR, dsName);
		LOGGER.info("Successfully Renamed the Datastore");
	}
	
	/**
	 * Rescans every host that mounts the datastore, grows the datastore from the first host only,
	 * and refreshes its storage info after each host. The protocol is read once, from the first
	 * host's mapping, and used for all hosts. Progress starts at 20, and each host gets four steps
	 * of (70/hosts)/5. For example, 2 hosts give steps of 7: host 1 goes 27, 34, 41, 48 and
	 * reports 55; host 2 goes 55, 62, 69, 76 and reports 83. An empty host mount list makes the
	 * division throw.
	 */
	@Override
	public Response expandDataStore(DatastoreExpandDTO dto, String taskKey) throws VCenterPropertyFetchException, VCenterServiceContentException, VCenterSecurityException, RuntimeFaultFaultMsg, HostConfigFaultFaultMsg, NotFoundFaultMsg, DuplicateNameFaultMsg, InvalidNameFaultMsg, VCenterTaskManagerException, Exception  {
		final String datastoreId = dto.getDatastoreId();
		final String datastoreNAA = dto.getDatastoreNAA();
		final DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(datastoreId);
		final List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount().getDatastoreHostMount();
		ManagedObjectReference storagesystem = null;
		HostStorageDeviceInfo storageInfo = null;
		String hbaDeviceForISCSI = null;
		List<String> hbaDevicesForFCAndSASProtocol = new ArrayList<>();
		HostSystemVMware hostSystem = null;
		String dsProtocol = null;
		int currentTaskPercentage = 20;
		int taskPercentageForEachHost = 70/hostMounts.size();
		boolean isExpandDone = false;
		
		for(DatastoreHostMount hostMount : hostMounts) {
			hbaDevicesForFCAndSASProtocol.clear();
			storagesystem = vmwareDataService.getStorageSystemForHost(hostMount.getKey().getValue());
			hostSystem = vMwareHostDataService.getHostSystemManagedObjectInfo(hostMount.getKey().getValue());
			List<HostHostBusAdapter> adapters = hostSystem.getConfig().getStorageDevice().getHostBusAdapter();
			currentTaskPercentage = currentTaskPercentage + taskPercentageForEachHost/5;
			vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
			if(dsProtocol==null) {
				Map<String, String> datastoreInfo = hostStorageMappingService.getDatastoreInfoMountUnmount(hostMount.getKey().getValue(), datastoreId);
				dsProtocol = datastoreInfo.get("protocol");
			}
			for (HostHostBusAdapter adapter : adapters) {
				// FC selects Fibre Channel HBAs. Any other non-iSCSI protocol selects
				// serial-attached HBAs.
				if(!dsProtocol.equalsIgnoreCase("iSCSI")) {
					if(dsProtocol.equalsIgnoreCase("FC")) {
						if((adapter instanceof HostFibreChannelHba)) {
							hbaDevicesForFCAndSASProtocol.add(adapter.getDevice());
						}
					}
					else if((adapter instanceof HostSerialAttachedHba)){
						hbaDevicesForFCAndSASProtocol.add(adapter.getDevice());
					}
				}
				else if((adapter instanceof HostInternetScsiHba) && ((HostInternetScsiHba) adapter).isIsSoftwareBased()) {
					hbaDeviceForISCSI = adapter.getDevice();
					break;
				}
			}
			currentTaskPercentage = currentTaskPercentage + taskPercentageForEachHost/5;
			vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
			// iSCSI only gets a VMFS rescan. FC/SAS rescans its HBAs first, or all HBAs when none
			// matched (in that case with no separate VMFS rescan).
			if(dsProtocol.equalsIgnoreCase("iSCSI")) {
				VMwareServiceContent.getInstance().getVimPort().rescanVmfs(storagesystem);
			}
			else {
				if (hbaDevicesForFCAndSASProtocol.isEmpty()) {
					VMwareServiceContent.getInstance().getVimPort().rescanAllHba(storagesystem);
				} else {
					for (String pathOfDevice : hbaDevicesForFCAndSASProtocol) {
						VMwareServiceContent.getInstance().getVimPort().rescanHba(storagesystem, pathOfDevice);
					}
					VMwareServiceContent.getInstance().getVimPort().rescanVmfs(storagesystem);
				}
			}
			currentTaskPercentage = currentTaskPercentage + taskPercentageForEachHost/5;
			vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
			// The extent is grown only once. The remaining hosts still get rescans so they see the
			// new size.
			if(!isExpandDone) {
				expandDataStore(datastoreId, datastoreNAA, hostMount.getKey().getValue());
				isExpandDone = true;
			}
			currentTaskPercentage = currentTaskPercentage + taskPercentageForEachHost/5;
			vCenterTaskService.updateProgress(taskKey, currentTaskPercentage);
			refreshDatastore(datastoreId);
			// The fifth step is only reported, capped at 90, and not added to
			// currentTaskPercentage, so the next host continues from the value before it.
			if(currentTaskPercentage + taskPercentageForEachHost/5 > Integer.valueOf(90)) {
				vCenterTaskService.updateProgress(taskKey, 90);
			} else {
				vCenterTaskService.updateProgress(taskKey, currentTaskPercentage + taskPercentageForEachHost/5);
			}
		}
		return new Response(Status.SUCCESS, "datastore.expanded.successfully", null);
	}
	
	/**
	 * Builds a Datastore reference from the ID, finds among the disks free for extending it the
	 * one whose canonical name contains the NAA, and expands the datastore onto it. The NAA is
	 * matched as given, with no lowercasing. The loop has no break, so the last matching disk
	 * wins. Any failure is rethrown as a new Exception prefixed with "Expand datastore operation
	 * failed".
	 */
	public boolean expandDataStore(String datastoreID, String datastoreNAA, String hostid) throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg, VCenterTaskManagerException, Exception {
		ManagedObjectReference datastoreMor = new ManagedObjectReference();
		datastoreMor.setType("Datastore");
		datastoreMor.setValue(datastoreID);
		LOGGER.info("Expand datastore operation started..");
		try {
			HostScsiDisk disk = null;
			ManagedObjectReference hostDatastoreSystem = vmwareDataService.getHostDatastoreSystemForHost(hostid);
			List<HostScsiDisk> hostScsiDisks = VMwareServiceContent.getInstance().getVimPort().queryAvailableDisksForVmfs(hostDatastoreSystem,datastoreMor);
			if(hostScsiDisks!=null && !hostScsiDisks.isEmpty()) {
				for(HostScsiDisk hostScsiDisk:hostScsiDisks) {
					String canonicalName = hostScsiDisk.getCanonicalName();
					if(canonicalName.contains(datastoreNAA)) {
						disk = hostScsiDisk;
					}
				}
			}
			// If no disk matched, disk stays null. An empty option list then gives the "No VMFS
			// datastore expand spec" error, and a non-empty list fails inside pickBestExpandSpec;
			// both arrive at the catch below.
			VmfsDatastoreExpandSpec expandSpec = getVmfsDatastoreExpandSpec(disk, hostDatastoreSystem, datastoreMor);
			VMwareServiceContent.getInstance().getVimPort().expandVmfsDatastore(hostDatastoreSystem, datastoreMor, expandSpec);
			return true;
		}
		catch (Exception ex) {
			LOGGER.error("Expand datastore operation failed {}", ex.getMessage());
			throw new Exception("Expand datastore operation failed "+ex.getMessage());
		}

	}
	
	/**
	 * Asks vCenter for the ways the datastore can be expanded and keeps the one on the chosen
	 * disk. It throws if none applies.
	 */
	public VmfsDatastoreExpandSpec getVmfsDatastoreExpandSpec(HostScsiDisk disk, ManagedObjectReference hostDatastoreSystem, ManagedObjectReference datastoreMor) throws Exception {
		VmfsDatastoreExpandSpec extendSpec;
		List<VmfsDatastoreOption> expandOptions = VMwareServiceContent.getInstance().getVimPort().queryVmfsDatastoreExpandOptions(hostDatastoreSystem, datastoreMor);
		extendSpec = pickBestExpandSpec(disk, expandOptions);
		if (extendSpec == null) {
			throw new Exception("No VMFS datastore expand spec");
		}
		return extendSpec;
	}
	
	/**
	 * Returns the first option whose extent disk name equals the disk's canonical name exactly. A
	 * null or empty option list, or no match, gives null.
	 */
	public VmfsDatastoreExpandSpec pickBestExpandSpec(HostScsiDisk disk, List<VmfsDatastoreOption> expandOptions) {
		if ((expandOptions == null) || expandOptions.isEmpty()) {
			return null;
		}
		for (VmfsDatastoreOption option : expandOptions) {
			VmfsDatastoreExpandSpec spec = (VmfsDatastoreExpandSpec) option.getSpec();
			String diskName = spec.getExtent().getDiskName();
			if (diskName.equals(disk.getCanonicalName())) {
				return spec;
			}
		}
		return null;
	}
	
	/**
	 * Builds a Datastore reference from the ID and asks vCenter to refresh its storage info, so
	 * that a new capacity shows. Only the three caught types are wrapped; other exceptions pass
	 * through unchanged. It returns true whenever no exception is thrown.
	 */
	public boolean refreshDatastore(String datastoreID) throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg, VCenterTaskManagerException, Exception {
		ManagedObjectReference datastoreMor = new ManagedObjectReference();
		datastoreMor.setType("Datastore");
		datastoreMor.setValue(datastoreID);
		LOGGER.info("REFRESH datastore operation started..");
		try {
				VMwareServiceContent.getInstance().getVimPort().refreshDatastoreStorageInfo(datastoreMor);
		} catch (RuntimeFaultFaultMsg | VCenterSecurityException | VCenterServiceContentException ex) {
			LOGGER.error("REFRESH datastore operation failed {}", ex.getMessage());
			throw new Exception("REFRESH datastore operation failed " + ex.getMessage());
		}
		LOGGER.info("REFRESH datastore operation finished successfully..");
		return true;
	}
}
