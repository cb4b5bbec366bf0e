/*
 * Spring component that starts datastore operations. Each public method wraps its DTO and the
 * injected services it needs in a task object and passes the task to StorageTaskExecutor. Once
 * execute returns, every method reports SUCCESS, and all but clone also set a short message code
 * such as create.ds.started. The response carries nothing from the task itself, so it shows that
 * the work was submitted, not how it ended.
 */
package dorbevo.vmware;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreDeleteDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.DatastoreMountUnMountDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.entity.StorageArray;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.StorageArrayService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.datastoretasks.CloneDatastoreTask;
import dorbevo.vmware.datastoretasks.CreateDatastoreTask;
import dorbevo.vmware.datastoretasks.DatastoreDeleteTask;
import dorbevo.vmware.datastoretasks.DatastoreUnmountTask;
import dorbevo.vmware.datastoretasks.ExpandDatastoreTask;
import dorbevo.vmware.datastoretasks.MountDatastoreTask;
import dorbevo.vmware.service.StorageProvisioningService;
import dorbevo.vmware.service.VCenterApiService;
import dorbevo.vmware.task.StorageTaskExecutor;
import dorbevo.vmware.task.service.VCenterTaskService;

/**
 * Submits the VMware datastore tasks to the storage task executor.
 *
 */


@Component
public class VMwareTaskExecutor {

    
    /**
     * Dependencies are injected by field, so every task receives the same shared service beans.
     */
    @Autowired
    private StorageTaskExecutor taskExecutor;
    
    
    @Autowired
    private VCenterTaskService vCenterTaskService;
    
    @Autowired
    private VCenterApiService vCenterApiService;
    
    @Autowired
    private  VolumeService volumeService;
    
    @Autowired
    private  StorageProvisioningService storageProvisioningService;
    
    @Autowired
    private  HostStorageMappngService hostStorageMappingService;
    
    @Autowired
    private SnapshotManagementService snapshotManagementService;
    
    @Autowired
    VMwareDatastoreDataService datastoreDataService;
    
    @Autowired
    VMwareDataService vMwareDataService;
    
    @Autowired
    VMwareHostDataService vMwareHostDataService;
    
    @Autowired
    @Lazy
    StorageArrayService storageArrayService;
    
   
    /**
     * Creates a datastore
     * @param datastoreDTO
     * @return
     */
    public Response createDatastore(DatastoreDTO datastoreDTO){
        Response response = new Response();
        // The task gets only the DTO and the services; its outcome is not reflected in the
        // returned response.
        taskExecutor.execute(new CreateDatastoreTask(datastoreDTO,vCenterTaskService,vCenterApiService,
                volumeService,storageProvisioningService,hostStorageMappingService));
        response.setStatus(Status.SUCCESS);
        response.setReturnMessage("create.ds.started");
        return response;
    }
    
    /**
     * Unmounts a datastore
     * @param dto
     * @return
     */
    public Response unmountDatastore(DatastoreMountUnMountDTO dto){
        Response response = new Response();
        // storageArrayService.getAll() runs here on the caller's thread, so the task works on the
        // arrays known at submission, and an exception from that call propagates before anything
        // is submitted.
        taskExecutor.execute(new DatastoreUnmountTask(vCenterTaskService,dto,hostStorageMappingService,vMwareHostDataService,
                snapshotManagementService,storageArrayService.getAll(),volumeService,vMwareDataService));
        response.setStatus(Status.SUCCESS);
        response.setReturnMessage("unmaount.task.initiated");
        return response;
    }

    /**
     * Clones the datastore
     * @param cloneSnapshotDTO
     * @param storageArrays
     * @return
     */
    public Response cloneDatastore(CloneSnapshotDTO cloneSnapshotDTO, List<StorageArray> storageArrays) {
        Response response = new Response();
        // Unlike the other operations, the storage arrays come from the caller, and no return
        // message is set.
        taskExecutor.execute(new CloneDatastoreTask(cloneSnapshotDTO, storageArrays, snapshotManagementService, volumeService,
                datastoreDataService,vMwareDataService, vCenterTaskService,vCenterApiService));
        response.setStatus(Status.SUCCESS);
        return response;
    }

    /**
     * This method mounts the datastore
     * @param dto
     * @return
     */
    public Response mountDatastore(DatastoreMountUnMountDTO dto){
        Response response = new Response();
        // The array service itself is passed rather than a list, so the task can look up storage
        // arrays when it runs.
        taskExecutor.execute(new MountDatastoreTask(dto,vCenterTaskService,volumeService,storageProvisioningService,hostStorageMappingService
                ,datastoreDataService,storageArrayService,snapshotManagementService,vMwareDataService));
        response.setStatus(Status.SUCCESS);
        response.setReturnMessage("mount.task.initiated");
        return response;
    }
    /**
     * This method deletes the datastore
     * @return
     */
    public Response deleteDatastore(DatastoreDeleteDTO dto){
        Response response = new Response();
        // As with unmount, the array list is read before the task is submitted.
        taskExecutor.execute(new DatastoreDeleteTask(dto,vCenterTaskService,datastoreDataService,hostStorageMappingService,snapshotManagementService,
                storageArrayService.getAll(),volumeService,vMwareHostDataService));
        response.setStatus(Status.SUCCESS);
        response.setReturnMessage("delete.task.initiated");
        return response;
    }

    public Response expandDatastore(DatastoreExpandDTO dto){
        Response response = new Response();
        // Status is set before submission, but the response reaches the caller only after execute
        // returns, as in the other methods.
        response.setStatus(Status.SUCCESS);
        taskExecutor.execute(new ExpandDatastoreTask(dto, vCenterTaskService, volumeService, storageProvisioningService,
                hostStorageMappingService));
        response.setReturnMessage("expand.ds.task.initiated");
        return response;
    }

}
