/*
 * Declares datastore operations that return the dto Response type, not dorbevo.model.Response.
 * They cover creating, validating, mounting, unmounting, expanding and deleting datastores, plus
 * lookups of arrays, pools, edit details and host discovery. createDatastore, mountDatastore and
 * unmountDatastore declare no checked exception, so their failures can reach callers only in the
 * Response or as unchecked exceptions. The others declare StorageServerException.
 */
package dorbevo.service;

import org.json.JSONException;
import org.springframework.stereotype.Service;

import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreDeleteDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.DatastoreMountUnMountDTO;
import dorbevo.dto.Response;
import dorbevo.vmware.exception.StorageServerException;

@Service
public  interface DatastoreService {
/**
 *This method is used to mount a new datastore 
 * @param datastoreDTO
 * @return   	Response
 */
	Response createDatastore(DatastoreDTO datastoreDTO);

	Response unmountDatastore(DatastoreMountUnMountDTO datastoreMountUnMountDTO);
	
	public Response validateDatastore(DatastoreDTO datastoreDTO) throws StorageServerException, JSONException;
	
	Response getStorageForDatastore() throws StorageServerException;

	/**
	 * arrayId is a String here, while HostStorageMappngService takes array ids as long.
	 */
	Response getPoolsForDatastore(String arrayId) throws StorageServerException;

	/**
	 * Returns a String rather than a Response, unlike the other lookups in this interface.
	 */
	String isStoraageDatastore(String datastoreID)throws StorageServerException;

	Response mountDatastore(DatastoreMountUnMountDTO datastoreMountUnMountDTO);

	Response validateHostDiscovery(DatastoreMountUnMountDTO datastoreMountUnMountDTO) throws StorageServerException;

	Response deleteDatastore(DatastoreDeleteDTO datastoreDeleteDTO) throws StorageServerException;

	Response getDatastoreDetailsForEdit(String datastoreID)throws StorageServerException;

	Response expandDatastore(DatastoreExpandDTO datastoreExpandDTO) throws StorageServerException;
}
