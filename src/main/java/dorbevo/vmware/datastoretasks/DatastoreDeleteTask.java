/*
 * Deletes a datastore as a background job tracked by a vCenter task. run collects the hosts that
 * have the datastore mounted and accessible, and resolves the NAA of the backing device. From that
 * NAA it finds the array's controller IP and volume name. It then removes the datastore through
 * the first such host, unmaps the volume from any mapped initiators and, if requested, deletes the
 * volume. Progress moves through 10, 20, 40, 60 and 90 before success; any exception marks the
 * task failed, and steps already done are not rolled back.
 */
package dorbevo.vmware.datastoretasks;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dorbevo.dto.DatastoreDeleteDTO;
import dorbevo.dto.VolumeDTO;
import dorbevo.entity.StorageArray;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.VMwareDatastoreDataService;
import dorbevo.vmware.VMwareHostDataService;
import dorbevo.vmware.VMwareServiceContent;
import dorbevo.vmware.exception.VCenterTaskManagerException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.model.HostSystemVMware;
import dorbevo.vmware.task.service.VCenterTaskService;

public class DatastoreDeleteTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatastoreDeleteTask.class);

    /**
     * Assigned at the start of run so that the catch block can log which datastore failed.
     */
    private String datastoreId;
    private boolean isDeleteVolume;

    private DatastoreDeleteDTO dto;

    private VCenterTaskService vCenterTaskService;

    private VMwareDatastoreDataService datastoreDataService;

    private HostStorageMappngService hostStorageMappngService;

    private SnapshotManagementService snapshotManagementService;

    /**
     * Candidate arrays searched to find the one that backs the datastore's NAA.
     */
    private List<StorageArray> storageArrays;

    private VolumeService volumeService;

    private VMwareHostDataService hostDataService;

    /**
     * Key into the storage info map; the controller IP uses the literal key "controllerIP".
     */
    private static final String VOLUME_NAME = "volumeName";

    public DatastoreDeleteTask(DatastoreDeleteDTO dto, VCenterTaskService vCenterTaskService,
                               VMwareDatastoreDataService datastoreDataService,
                               HostStorageMappngService hostStorageMappngService,
                               SnapshotManagementService snapshotManagementService, List<StorageArray> storageArrays,
                               VolumeService volumeService, VMwareHostDataService hostDataService) {
        this.dto = dto;
        this.vCenterTaskService = vCenterTaskService;
        this.datastoreDataService = datastoreDataService;
        this.hostStorageMappngService = hostStorageMappngService;
        this.snapshotManagementService = snapshotManagementService;
        this.storageArrays = storageArrays;
        this.volumeService = volumeService;
        this.hostDataService = hostDataService;
    }

    @Override
    public void run() {
        String thread = Thread.currentThread().getName();
        String taskKey = null;

        try {
            datastoreId = dto.getDatastoreID();
            isDeleteVolume = dto.isDeleteVolume();

            ManagedObjectReference datastoreMor = new ManagedObjectReference();
            datastoreMor.setType("Datastore");
            datastoreMor.setValue(datastoreId);

            // Creating a new Task to monitor Delete Task.
            taskKey = vCenterTaskService.createTask(datastoreMor, "STORAGE_DELETE_TASK");
            LOGGER.debug("[{}] taskKey={} datastoreId={}", thread, taskKey, datastoreId);
            vCenterTaskService.setTaskStateToRunning(taskKey);
            vCenterTaskService.updateProgress(taskKey, 10);
            LOGGER.debug("[{}] created new task for Delete Datastore from Host.", thread);

            //Get all the hosts that have this datastore mounted and accessible
            List<String> hosts = new ArrayList<>();
            DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(datastoreId);
            List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount().getDatastoreHostMount();
            for (DatastoreHostMount host : hostMounts) {
                // Only mounts that are both mounted and accessible count; the key value is the
                // host's managed object ID, used below to look up the host.
                if (host.getMountInfo().isMounted() && host.getMountInfo().isAccessible()) {
                    hosts.add(host.getKey().getValue());
                }
            }

            // get the NAA of the device backing the datastore
            String naa = hostStorageMappngService.getDatastoreNAAForDelete(datastoreId);
            vCenterTaskService.updateProgress(taskKey, 20);

            // get the controller IP and the volume name on the storage array
            Map<String, String> storageInfo = snapshotManagementService
                    .getStorageArrayForMountUnmountVolume(naa, storageArrays);

			/* Remove the datastore through the first host */
            HostSystemVMware hsvm = hostDataService.getHostSystemManagedObjectInfo(hosts.get(0));
            VMwareServiceContent.getInstance().getVimPort()
                    .removeDatastore(hsvm.getConfigManager().getDatastoreSystem(), datastoreMor);
            vCenterTaskService.updateProgress(taskKey, 40);

			/* Unmap the volume from the array */
            String initiatorsMapped =
                    volumeService.getInitiatorsForVolume(storageInfo.get(VOLUME_NAME),
                            storageInfo.get("controllerIP"));
            // An empty initiator string means nothing is mapped, so the unmap call is skipped.
            if (initiatorsMapped.length() > 0) {
                volumeService.unMapVolume(storageInfo.get("controllerIP"),
                        storageInfo.get(VOLUME_NAME), initiatorsMapped);
            }
            vCenterTaskService.updateProgress(taskKey, 60);

			/* If selected, delete the volume */
            if (isDeleteVolume) {
                VolumeDTO vdto = new VolumeDTO();
                vdto.setVolumeName(storageInfo.get(VOLUME_NAME));
                vdto.setControllerIP(storageInfo.get("controllerIP"));
                volumeService.deleteVolume(vdto);
            }
            vCenterTaskService.updateProgress(taskKey, 90);

            //Set status
            vCenterTaskService.setTaskStateToSuccess(taskKey);

        } catch (Exception e) {

            LOGGER.error("Exception occurred while Deleting datastore {}. {}", datastoreId, e.getMessage());

            //set error message in task progress service
            try {
                // taskKey is still null if createTask failed, and that null is passed on as is.
                vCenterTaskService.setTaskStateToError(taskKey,
                        VCPStatusAndErrorCodes.FAILED_TO_DELETE_DATASTORE.getStatusOrErrorCode(),
                        e.getMessage());
            } catch (VCenterTaskManagerException vtme) {
                LOGGER.error("exception occurred while setting task status to error in Delete Datastore Task..");
            }
        }
    }
}
