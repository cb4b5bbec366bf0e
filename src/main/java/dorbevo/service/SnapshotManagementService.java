package dorbevo.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.springframework.stereotype.Service;

import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.Response;
import dorbevo.dto.SnapshotDTO;
import dorbevo.dto.TakeSnapshotDTO;
import dorbevo.entity.StorageArray;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;

/**
 * Most methods take the list of storage arrays from the caller instead of loading it themselves.
 */
@Service
public  interface SnapshotManagementService {
    
    /**
     * This method is used to get all snapshots
     * @param datastoreID
     * @return
     * @throws StorageServerException   
     * @throws VCenterPropertyFetchException 
     */
    List<SnapshotDTO> getSnaphots(String datastoreID,List<StorageArray> allStorageArray) throws VCenterPropertyFetchException, StorageServerException;
    
    
    
    /**
     * This method is used to get volume name from vc for the selected datastore
     * @param datastoreID
     * @param allStorageArray
     * @return
     * @throws VCenterPropertyFetchException
     * @throws StorageServerException
     */
    TakeSnapshotDTO getVolumeNameForDatastore(String datastoreID,List<StorageArray> allStorageArray) throws VCenterPropertyFetchException, StorageServerException;
     
    
/**
 * This method is used for taking snapshot of the volume
 * 
 * @param takeSnapshotDTO
 * @return
 * @throws StorageServerException
 */    
    public Response takeSnapshot(TakeSnapshotDTO takeSnapshotDTO)
            throws  StorageServerException;
    
    /**
     * This method is used for deleting snapshot with name
     * @param snapshotName
     * @param datastoreID
     * @return
     * @throws VCenterPropertyFetchException
     * @throws StorageServerException
     */
    Response deleteSnapshot(String snapshotName, String datastoreID,List<StorageArray> allStorageArray) throws VCenterPropertyFetchException, StorageServerException;
    
    /**
     * Takes the same DTO and array list as validateCloneSnapshot.
     */
    Response cloneSnapshot(CloneSnapshotDTO cloneSnapshotDTO,List<StorageArray> allStorageArray) throws VCenterPropertyFetchException, StorageServerException;
    
    /**
     * This method is used to authenticate the save request with storage 
     * @param cloneSnapshotDTO
     * @return
     * @throws StorageServerException
     * @throws JSONException 
     */
	Response validateCloneSnapshot(CloneSnapshotDTO cloneSnapshotDTO,List<StorageArray> allStorageArray)throws StorageServerException, JSONException;
    
    /**
     * This method is used to get controller details and volume name
     * @param datastoreID
     * @param allStorageArray
     * @return
     * @throws VCenterPropertyFetchException
     * @throws StorageServerException
     */
    Map<String,String> getControllerIPandVolumeNameForDS(String datastoreID,List<StorageArray> allStorageArray) throws VCenterPropertyFetchException, StorageServerException;
    
    
    /**
     * This method is used to get pool details for clone datastore
     * @param datastoreID
     * @param allStorageArray
     * @return
     * @throws VCenterPropertyFetchException
     * @throws StorageServerException
     */
    Response getPoolDetailsForCloneDS(String datastoreID,List<StorageArray> allStorageArray)throws VCenterPropertyFetchException, StorageServerException;

	/**
	 * Returns nothing, so failures surface only as the declared exceptions, InterruptedException
	 * among them.
	 */
	void quiesceVMsonDatastore(String datastoreId) throws VCenterPropertyFetchException,
			InterruptedException, ExecutionException, StorageServerException;

	/**
	 * Looks up by datastore NAA, while most methods here look up by datastore ID.
	 */
	public Map<String,String> getStorageArrayForMountUnmountVolume(String datastoreNAA,List<StorageArray> allStorageArray) throws StorageServerException;

	
    Map<String,String> isDatastoreDiscoverdOnStorage(String datastoreId,List<StorageArray> allStorageArray) throws StorageServerException,VCenterPropertyFetchException;



	/**
	 * Takes a single array id instead of the array list, and returns an untyped Object list.
	 */
	List<Object> getAllSnaphots(Long arrayId,String controllerIP) throws StorageServerException;
	
}
