/*
 * Mounts an existing VMFS datastore on more ESXi hosts as a tracked vCenter task. run takes the
 * device name, VMFS UUID and protocol from the first host that already mounts the datastore, then
 * finds the array volume. It passes the requested hosts to the volume service for initiator
 * handling and keeps only the hosts the array reports as discovered. It then reads the volume's
 * LUN number, maps the kept hosts' initiators to the volume and hands the mount to the
 * provisioning service. If mapping succeeded but a later step fails, revertDatastoreMountProcess
 * unmaps those initiators and rescans the kept hosts. Undiscovered hosts are reported as a task
 * error without undoing the mount on the others.
 */
package dorbevo.vmware.datastoretasks;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreMountUnMountDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.VolumeDTO;
import dorbevo.entity.StorageArray;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.StorageArrayService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.VMwareDataService;
import dorbevo.vmware.VMwareDatastoreDataService;
import dorbevo.vmware.VMwareServiceContent;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.exception.VCenterTaskManagerException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.service.StorageProvisioningService;
import dorbevo.vmware.task.service.VCenterTaskService;

/*
 * Task class to mount the datastore on the new host
 */

public class MountDatastoreTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(MountDatastoreTask.class.getSimpleName());
    /**
     * The request DTO. Its host list is replaced during run by the discovered hosts, and that
     * changed DTO is what the mount step receives.
     */
    private DatastoreMountUnMountDTO mountDSDto;
    private VCenterTaskService vCenterTaskService;
    private VolumeService volumeService;
    private StorageProvisioningService storageProvisioningService;
    private HostStorageMappngService hostStorageMappingService;
    private VMwareDatastoreDataService datastoreDataService;
    private StorageArrayService storageArrayService;
    private SnapshotManagementService snapshotManagementService;
    /**
     * Used only on the rollback path, to find each host's storage system for rescanning.
     */
    private VMwareDataService vmwareDataService;

    public MountDatastoreTask(DatastoreMountUnMountDTO dto,
                              VCenterTaskService vCenterTaskService,
                              VolumeService volumeService,
                              StorageProvisioningService storageProvisioningService,
                              final HostStorageMappngService hostStorageMappingService,
                              VMwareDatastoreDataService datastoreDataService, StorageArrayService storageArrayService,
                              SnapshotManagementService snapshotManagementService,
                              final VMwareDataService vmwareDataService) {

        // The constructor only stores collaborators; all the work happens in run.
        this.mountDSDto = dto;
        this.vCenterTaskService = vCenterTaskService;
        this.volumeService = volumeService;
        this.storageProvisioningService = storageProvisioningService;
        this.hostStorageMappingService = hostStorageMappingService;
        this.datastoreDataService = datastoreDataService;
        this.storageArrayService = storageArrayService;
        this.snapshotManagementService = snapshotManagementService;
        this.vmwareDataService = vmwareDataService;
    }

    @Override
    public void run() {
        final String methodName = "MountDatastoreTask->run";
        LOGGER.debug(methodName + " START");

        final String thread = Thread.currentThread().getName();
        // The variables read in the catch block are declared before try, so a failure at any step
        // can still be reported and cleaned up.
        String taskKey = null;
        int taskPercentage = 5;
        String datastoreId = mountDSDto.getDatastoreID();

        String dsProtocol = null;
        String naa = null;
        String vmfsUUID = null;
        String volumeName = null;
        String storageIpForVolume = null;
        String poolNameForVolume = null;
        // Stays 0 when the mapping details hold no usable lun property, and that 0 is then passed
        // to mapVolume.
        Long lunId = 0L;
        // Collects the IPs of hosts the array has not discovered, each followed by a comma; the
        // trailing comma is cut before the string goes into a message.
        String disqualifiedHosts = "";
        final DatastoreDTO dsDTO = new DatastoreDTO();
        int disqualifiedHostsCount = 0;
        // Cleared for the undiscovered-hosts failures, so those errors never trigger the unmap
        // rollback.
        boolean revertDSProcess = true;
        // Set only after mapVolume succeeds. Rollback needs both flags, so nothing is unmapped if
        // mapping never happened.
        boolean isVolumeMapped = false;
        // Holds the exact initiator string sent to mapVolume, so rollback can unmap the same list.
        StringBuilder newInitiatorsToBeMapped = new StringBuilder("");
        List<VCenterHostDetailsBO> newHostListForDatastore = new ArrayList<VCenterHostDetailsBO>();

        try {

            final ManagedObjectReference datastoreMor = new ManagedObjectReference();
            datastoreMor.setType("Datastore");
            datastoreMor.setValue(datastoreId);
            taskKey = vCenterTaskService.createTask(datastoreMor, "STORAGE_MOUNT_TASK");
            vCenterTaskService.setTaskStateToRunning(taskKey);
            vCenterTaskService.updateProgress(taskKey, taskPercentage);

            final DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(datastoreId);
            // The datastore's current host mounts; an empty list means it is mounted nowhere, and
            // the task fails in the else branch.
            final List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount().getDatastoreHostMount();

            if (hostMounts != null && !hostMounts.isEmpty()) {
                LOGGER.debug("Getting datastore info for mount operation");
                //First host is considered, to get naa,ProtocolInfo and vmfsUUID.
                final Map<String, String> datastoreInfo = hostStorageMappingService.getDatastoreInfoMountUnmount(hostMounts.get(0).getKey().getValue(), datastoreId);
                // Above method is Returns Protocol (iSCSI/FC), NAA ( device name ) and vmfsUUID.
                dsProtocol = datastoreInfo.get("protocol");
                naa = datastoreInfo.get("naa");
                vmfsUUID = datastoreInfo.get("vmfsUUID");

                vCenterTaskService.updateProgress(taskKey, 10);

                List<StorageArray> allStorageArrays = storageArrayService.getAll();
                // Every registered array is searched for the volume behind this datastore; the
                // controller IP and volume name found here drive all later array calls.
                Map<String, String> data = snapshotManagementService.getControllerIPandVolumeNameForDS(datastoreId, allStorageArrays);
                volumeName = data.get("volumeName");
                storageIpForVolume = data.get("controllerIP");
                poolNameForVolume = data.get("poolNameForVolume");
                LOGGER.debug("Got volumename, controllerip and poolname for datastore");
                vCenterTaskService.updateProgress(taskKey, 20);

                dsDTO.setHosts(mountDSDto.getHosts());
                dsDTO.setStorageServerIP(storageIpForVolume);
                dsDTO.setInitiatorProtocol(dsProtocol);

                LOGGER.debug("Searching and adding initiators");
                // Called before the discovery query on the same DTO, which carries the requested
                // hosts, the array IP and the protocol.
                volumeService.searchAddHostInitiatorsToStorage(dsDTO);

                // Host IDs the array reports as discovered, compared against each requested host's
                // ID.
                Set<String> discoveredHosts = volumeService.getDiscoveredHostsList(dsDTO);

                // Splits the requested hosts. With hosts A, B and C and only A discovered, the new
                // list is [A], disqualifiedHosts is "ipB,ipC," and the count is 2.
                for (VCenterHostDetailsBO host : mountDSDto.getHosts()) {
                    if (discoveredHosts.contains(host.getHostID()))
                        newHostListForDatastore.add(host);
                    else {
                        disqualifiedHosts += host.getIpAddress() + ",";
                        disqualifiedHostsCount++;
                    }
                }

                vCenterTaskService.updateProgress(taskKey, 30);
                // True when no requested host was discovered. With an empty host list it is also
                // true (0 == 0), and trimming the empty string throws
                // StringIndexOutOfBoundsException, which still fails the task.
                if (disqualifiedHostsCount == mountDSDto.getHosts().size()) {
                    LOGGER.info("No host is discovered on storage array, so setting the task state to failed.");
                    revertDSProcess = false;
                    disqualifiedHosts = disqualifiedHosts.substring(0, disqualifiedHosts.length() - 1);
                    throw new Exception("Failed to mount datastore on ESXi hosts: " + disqualifiedHosts + " as initiators/adapters are not discovered on storage array.");
                }
                mountDSDto.setHosts(null);
                // The DTO now lists only discovered hosts, and it is passed to mountDatastore
                // below.
                mountDSDto.setHosts(newHostListForDatastore);
                LOGGER.debug("New hosts where datastore is to be mounted : "+newHostListForDatastore);

                VolumeDTO dto = new VolumeDTO();
                dto.setVolumeName(volumeName);
                dto.setControllerIP(storageIpForVolume);

                RootResponse volumeMappingResponse = volumeService.getVolumeMapDetails(dto);

                // stop at the first non-empty LUN property found
                lunSearch:
                for (RootObject ro : volumeMappingResponse.getRootObjects()) {
                    // Only children of "volume-view" objects are searched. The labelled break
                    // leaves all three loops at the first non-empty lun, and a non-numeric value
                    // throws NumberFormatException.
                    if (ro.getBasetype().equalsIgnoreCase("volume-view"))
                        for (RootObject r : ro.getRootObjects()) {
                            for (Property p : r.getProperties()) {
                                if (p.getName().equalsIgnoreCase("lun") && p.getContent() != null && !p.getContent().isEmpty()
                                        && !p.getContent().equals("")) {
                                    lunId = Long.parseLong(p.getContent());
                                    break lunSearch;
                                }
                            }

                        }
                }
                LOGGER.debug("LUN id for volume is: " + lunId);
                List<String> initiators = new ArrayList<String>();
                for (VCenterHostDetailsBO host : newHostListForDatastore) {
                    // A null protocol throws here. Any protocol other than iSCSI or FC, in any
                    // letter case, is treated as SAS.
                    if (dsProtocol.equalsIgnoreCase("iSCSI"))
                        initiators.addAll(host.getHostISCSIAdapterIQNs());
                    else if (dsProtocol.equalsIgnoreCase("FC"))
                        initiators.addAll(host.getHostFCAdapterWWNs());
                    else
                        initiators.addAll(host.getHostSerialAttachedWWNs());
                }
                vCenterTaskService.updateProgress(taskKey, 40);

                for (String initiator : initiators) {
                    // Initiators are lowercased and joined with a trailing comma, e.g.
                    // "iqn.a,iqn.b,".
                    newInitiatorsToBeMapped.append(initiator.toLowerCase(Locale.ENGLISH)).append(",");
                }
                LOGGER.debug("New Inintiators: " + newInitiatorsToBeMapped);

                Response mapInitiatorsResponse = volumeService.mapVolume(storageIpForVolume, volumeName, newInitiatorsToBeMapped.toString(),
                        lunId, dsProtocol);

                // A null response throws NullPointerException and fails the task without rollback,
                // since isVolumeMapped is still false.
                if (mapInitiatorsResponse.getStatus().equals(Status.SUCCESS)) {
                    isVolumeMapped = true;
                    LOGGER.debug("Volume is mapped with hosts successfully.");
                    vCenterTaskService.updateProgress(taskKey, 50);
                    final HashMap<String, Object> parameters = new HashMap<String, Object>();
                    // The provisioning service gets its inputs through this map under these string
                    // keys, including the task key.
                    parameters.put("mountDSDto", mountDSDto);
                    parameters.put("naa", naa);
                    parameters.put("poolNameForVolume", poolNameForVolume);
                    parameters.put("storageIpForVolume", storageIpForVolume);
                    parameters.put("vmfsUUID", vmfsUUID);
                    parameters.put("dsProtocol", dsProtocol);
                    parameters.put("taskKey", taskKey);

                    LOGGER.debug("Mounting Datastore on new hosts..");
                    storageProvisioningService.mountDatastore(parameters);
                    LOGGER.debug("Datastore mounted on new hosts successfully");
                    // Partial success: the datastore stays mounted and mapped on the discovered
                    // hosts, but the task ends in error naming the undiscovered ones, with
                    // rollback turned off.
                    if (!disqualifiedHosts.isEmpty()) {
                        revertDSProcess = false;
                        disqualifiedHosts = disqualifiedHosts.substring(0, disqualifiedHosts.length() - 1);
                        throw new Exception("Failed to mount datastore on hosts: " + disqualifiedHosts + " as initiators/adapters are not discovered on storage array.");
                    }

                    vCenterTaskService.setTaskStateToSuccess(taskKey);
                    LOGGER.debug("Datastore Mount task set to success.");
                    // Returning skips the mapping-failure throw that follows.
                    return;
                }
                LOGGER.error("Volume mapping is failed.");
                throw new Exception("Volume mapping to hosts is failed.");
            } else {
                throw new Exception("Datastore is not mounted on any host");
            }

        } catch (Exception ex) {
            LOGGER.error("Exception occurred while mounting the datastore::" + ex.getMessage());
            try {
                // The error is recorded before rollback, so the task shows the failure even if
                // cleanup then fails.
                vCenterTaskService.setTaskStateToError(taskKey, VCPStatusAndErrorCodes.FAILED_TO_MOUNT_DATASTORE.getStatusOrErrorCode(),
                        ex.getMessage());
            } catch (VCenterTaskManagerException e) {
                LOGGER.error("Exception occurred while mounting the datastore::" + e.getMessage());
            }
            try {
                // Rollback runs only when the volume was mapped and the failure is not the
                // undiscovered-hosts case, e.g. when mountDatastore throws.
                if (revertDSProcess && isVolumeMapped) {
                    revertDatastoreMountProcess(storageIpForVolume, volumeName, newInitiatorsToBeMapped.toString(),
                            newHostListForDatastore, thread);
                }

            } catch (Exception e) {
                LOGGER.error("exception occurred while processing cleanup process in Mount Datastore Task." + e.getMessage());
            }
        }
    }

    /**
     * Undoes a successful mapping: it unmaps the exact initiator string that was mapped, then
     * rescans VMFS on each discovered host so those hosts refresh their view of devices. Checked
     * exceptions go back to run, which only logs them.
     */
    private void revertDatastoreMountProcess(String storageIpForVolume, String volumeName, String initiatorsToBeUnMapped,
                                             List<VCenterHostDetailsBO> hosts, String thread) throws VCenterPropertyFetchException, HostConfigFaultFaultMsg,
            VCenterServiceContentException, VCenterSecurityException, RuntimeFaultFaultMsg, StorageServerException {
        final String methodName = "revertDatastoreMountProcess";
        LOGGER.debug(methodName + " START");
        LOGGER.debug("[" + thread + "]");
        volumeService.unMapVolume(storageIpForVolume, volumeName, initiatorsToBeUnMapped);
        for (VCenterHostDetailsBO host : hosts) {
            ManagedObjectReference storagesystem = vmwareDataService.getStorageSystemForHost(host.getHostID());
            VMwareServiceContent.getInstance().getVimPort().rescanVmfs(storagesystem);
        }
        LOGGER.debug(methodName + " END");
    }

}
