/*
 * Declares lookups that tie hosts, clusters and datastores to storage arrays. Array ids are long
 * here, while host, datastore and cluster ids are Strings. Unlike the other service interfaces
 * shown, it carries no @Service. getHostsInCluster declares no checked exception.
 * getStorageArrayForHostMapping also declares InterruptedException and ExecutionException, so
 * callers must handle those alongside StorageServerException.
 */
package dorbevo.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import dorbevo.dto.StorageMappingDTO;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;

public interface HostStorageMappngService {
	
	public List<StorageMappingDTO> getHostStorageMapping(List<String> hostIds,long serverID) throws VCenterPropertyFetchException, StorageServerException;

	public String getStorageControllerIPWithHealth(long arrayId)throws StorageServerException;

	public Map<String, String> getDatastoreInfoMountUnmount(String mountedHostId, String datastoreId)throws VCenterPropertyFetchException;

	public String getDatastoreNAAForDelete(String datastoreId)throws VCenterPropertyFetchException;

	public List<String> getHostsInCluster(String clusterId);

	public List<Long> getStorageArrayForHostMapping(String hostOrClusterId)throws StorageServerException, InterruptedException, ExecutionException;
}
