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
     * @param vCenterHostIp The vCenter IP.
     * @param hostId The host ID of host.
     * @param forceCreate True if user wants to format disk in case it already contains a file system.
     * @return the Response of the operation.
     * @throws Exception
     */
    Response createISCSIDatastore(DatastoreDTO datastoreDTO,
                                  String vCenterHostIp, String hostId, boolean forceCreate) throws Exception;

    /**
     * Creates an FC datastore.
     *
     * @param datastoreDTO The DTO containing details of datastore.
     * @param vCenterHostIp The vCenter IP.
     * @param hostId The host ID of host.
     * @param forceCreate True if user wants to format disk in case it already contains a file system.
     * @return the Response of the operation.
     * @throws Exception
     */
    Response createFCDatastore(DatastoreDTO datastoreDTO, String vCenterHostIp, String hostId, boolean forceCreate)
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
     * Unlike the create methods, this takes a host IP address rather than a vCenter IP and host
     * id. Like the rest, it declares a bare Exception, so callers must be ready for any failure
     * type.
     */
    Response expandDataStore(DatastoreExpandDTO datastoreExpandDTO, final String hostIpAddress) throws Exception;
}
