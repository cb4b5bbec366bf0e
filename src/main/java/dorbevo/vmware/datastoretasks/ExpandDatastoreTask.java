/*
 * Grows a datastore as a tracked vCenter task in two steps. First the volume behind it is expanded
 * on the storage array, through a controller IP found for the configured array ID. Only if that
 * reports success is the datastore itself expanded. Progress moves through 5, 10 and 20 and then
 * to success. A null or non-success response at either step becomes an exception, so a single
 * catch marks the task failed.
 */
package dorbevo.vmware.datastoretasks;

import com.vmware.vim25.ManagedObjectReference;

import org.apache.log4j.Logger;

import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.exception.DatastoreExpansionFailedException;
import dorbevo.vmware.exception.VolumeExpansionFailedException;
import dorbevo.vmware.service.StorageProvisioningService;
import dorbevo.vmware.task.service.VCenterTaskService;

/*
 * Task class to expand the datastore
 * */
public class ExpandDatastoreTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ExpandDatastoreTask.class.getSimpleName());

    private DatastoreExpandDTO datastoreDTO;

    private VCenterTaskService vCenterTaskService;

    private VolumeService volumeService;

    private StorageProvisioningService storageProvisioningService;

    private HostStorageMappngService hostStorageMappingService;

    public ExpandDatastoreTask(DatastoreExpandDTO datastoreDTO, VCenterTaskService vCenterTaskService, VolumeService volumeService, StorageProvisioningService storageProvisioningService,HostStorageMappngService hostStoragemappingService) {
        this.datastoreDTO = datastoreDTO;
        this.vCenterTaskService = vCenterTaskService;
        this.volumeService = volumeService;
        this.storageProvisioningService = storageProvisioningService;
        this.hostStorageMappingService=hostStoragemappingService;
    }

    @Override
    public void run() {
        final String methodName = "ExpandDatastoreTask->run";
        LOGGER.debug(methodName + " START");

        String taskKey = null;

        int taskPercentage = 5;
        String datastoreId = datastoreDTO.getDatastoreId();
        // The array ID is kept as a string and parsed to a long below, so a non-numeric value
        // fails the task with NumberFormatException.
        String storageArrayId = datastoreDTO.getStorageIdForVolume();

        try {
            ManagedObjectReference datastoreMOR = new ManagedObjectReference();
            datastoreMOR.setType("Datastore");
            datastoreMOR.setValue(datastoreId);

            taskKey = vCenterTaskService.createTask(datastoreMOR, "STORAGE_EDIT_DATASTORE_TASK");
            vCenterTaskService.setTaskStateToRunning(taskKey);
            vCenterTaskService.updateProgress(taskKey, taskPercentage);
            // Looks up a controller IP for the array; the volume expansion is sent to this
            // address.
            final String ip = hostStorageMappingService.getStorageControllerIPWithHealth(Long.parseLong(storageArrayId));
            vCenterTaskService.updateProgress(taskKey, 10);
            Response expandVolumeResponse = volumeService.expandVolume(datastoreDTO, ip);

            // A null response fails like a non-success one. A response whose status is null throws
            // NullPointerException, which also ends in the catch.
            if (expandVolumeResponse != null && expandVolumeResponse.getStatus().equals(Status.SUCCESS)) {
                vCenterTaskService.updateProgress(taskKey, 20);
                // The task key is passed along so the provisioning service can refer to this same
                // vCenter task.
                Response expandDSResponse = storageProvisioningService.expandDataStore(datastoreDTO, taskKey);

                if (expandDSResponse != null && expandDSResponse.getStatus().equals(Status.SUCCESS)) {

                    vCenterTaskService.setTaskStateToSuccess(taskKey);

                } else {
                    LOGGER.error("Failed to expand the datastore.");
                    // Reaching here means the volume was already expanded; nothing in this method
                    // shrinks it back.
                    throw new DatastoreExpansionFailedException("Failed to expand the datastore");
                }
            } else {
                LOGGER.error("Failed to expand the volume.");
                throw new VolumeExpansionFailedException("Failed to expand the volume");
            }


        } catch (Exception ex) {
            LOGGER.error("Exception occurred while editing the datastore: " + ex.getMessage());
            // Every exception from the try block lands here, including the two thrown above;
            // taskKey is still null when createTask itself failed.
            try {
                vCenterTaskService.setTaskStateToError(taskKey, VCPStatusAndErrorCodes.FAILED_TO_EDIT_DATASTORE.getStatusOrErrorCode(), ex.getMessage());
            } catch (Exception e) {
                LOGGER.error("Exception occurred while mounting the datastore: " + e.getMessage());
            }
        }

    }

}
