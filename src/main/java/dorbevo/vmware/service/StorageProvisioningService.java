package dorbevo.vmware.service;

import java.util.HashMap;

import org.springframework.stereotype.Service;

import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.Response;

/**
 * This interface lists provisioning operation related to storage.
 */
@Service
public interface StorageProvisioningService {

    /**
     * Creates an iSCSI datastore.
     *
     * @param datastoreDTO The DTO containing details of datastore.
     * @param naaOfCreatedVolume The NAA (WWN) of the volume backing the datastore.
     * @param taskKey The key of the vCenter task that receives progress.
     * @param isExistingVolume True if the volume already existed rather than being created for this datastore.
     * @return the Response of the operation.
     * @throws Exception
     */
    Response createISCSIDatastore(DatastoreDTO datastoreDTO,
                                  String naaOfCreatedVolume, String taskKey, boolean isExistingVolume) throws Exception;

    /**
     * Creates an FC datastore.
     *
     * @param datastoreDTO The DTO containing details of datastore.
     * @param naaOfCreatedVolume The NAA (WWN) of the volume backing the datastore.
     * @param taskKey The key of the vCenter task that receives progress.
     * @param isExistingVolume True if the volume already existed rather than being created for this datastore.
     * @return the Response of the operation.
     * @throws Exception
     */
    Response createFCDatastore(DatastoreDTO datastoreDTO, String naaOfCreatedVolume, String taskKey, boolean isExistingVolume)
            throws Exception;

    /**
     * Mounts a datastore.
     *
     * @param mountParams the map containing parameters.
     * @return the Response of the operation.
     * @throws Exception
     */
    Response mountDatastore(HashMap<String, Object> mountParams) throws Exception;

    /**
     * Unlike the create methods, this takes only a task key, with no volume NAA or existing-volume
     * flag. Like the rest, it declares a bare Exception, so callers must be ready for any failure
     * type.
     */
    Response expandDataStore(DatastoreExpandDTO datastoreExpandDTO, final String taskKey) throws Exception;
}
