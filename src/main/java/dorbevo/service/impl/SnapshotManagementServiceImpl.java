/*
 * Finds the storage-array volume behind a vCenter datastore and lists, creates and deletes
 * snapshots of it by sending REST requests to the array controllers. A datastore id becomes a disk
 * name through getNaaForDatastore. checkForExistenceOfVolumeInStorageArray then matches that name
 * against the wwn of each volume an array reports, and the result is a positional list of volume
 * details. getStorageArrayForVolume copies the first match into shared fields, which the
 * synchronized callers read right after the call. Snapshot replies are turned into a SUCCESS or
 * FAIL Response by getResponseObject. The class also validates clone requests, collects pool data
 * for cloning and quiesces a datastore's VMs in parallel.
 */
package dorbevo.service.impl;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.PoolForDSDTO;
import dorbevo.dto.Response;
import dorbevo.dto.SnapshotDTO;
import dorbevo.dto.Status;
import dorbevo.dto.TakeSnapshotDTO;
import dorbevo.dto.VolumeDTO;
import dorbevo.entity.StorageArray;
import dorbevo.factory.RequestBuilder;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.RestClientService;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.VolumeService;
import dorbevo.util.VCenterServerUtilities;
import dorbevo.vmware.AppContext;
import dorbevo.vmware.VMwareDatastoreDataService;
import dorbevo.vmware.VMwarePropertyProcessor;
import dorbevo.vmware.VMwareTaskExecutor;
import dorbevo.vmware.datastoretasks.QuiesceDatastoreVMsTask;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.service.VCenterApiService;

/**
 * Public methods that read the shared fields are synchronized.
 * getStorageArrayForMountUnmountVolume, isDatastoreDiscoverdOnStorage and getPoolDetailsForCloneDS
 * keep their lookup results in local variables instead.
 */
@Service
public class SnapshotManagementServiceImpl implements SnapshotManagementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotManagementServiceImpl.class);
    /**
     * Serves both as the value of show and create requests and as the base type matched in
     * replies.
     */
    private static final String SNAPSHOTS = "snapshots";
    /**
     * Map key used by every map-returning lookup in this class for the matched volume's name.
     */
    private static final String VOLUME_NAME = "volumeName";

    /**
     * These fields hold the result of the last getStorageArrayForVolume call and are read by the
     * caller right after it. The service is a Spring singleton, so all requests share this
     * instance and these fields; the public methods that set and read them are synchronized.
     */
    String volumeName;
    String controllerIp;
    String poolNameForVolume;
    String volumeSize;
    String volumeUnit;
    long storageIdForDatastore;

    /**
     * Used only by cloneSnapshot, which hands the whole clone over to it.
     */
    @Autowired
    @Lazy
    VMwareTaskExecutor taskExecutor;

    @Autowired
    VMwareDatastoreDataService vMwareDatastoreDataService;

    @Autowired
    RequestBuilder requestBuilder;

    @Autowired
    RestClientService restClientService;
    
    @Autowired
    @Lazy
    HostStorageMappngService hostStorageMappingService;
    
    @Autowired
    private VMwarePropertyProcessor vmwarePropertyProcessor;
    
	@Autowired
	private VolumeService volumeService;
	
	@Autowired
	@Lazy
	VCenterApiService vCenterApiService;
	
	/**
	 * validateCloneSnapshot uses this reference to the service interface, not a direct call on
	 * this, to reach getControllerIPandVolumeNameForDS.
	 */
	@Autowired 
	private SnapshotManagementService snapshotManagementService;

    /**
     * Returns an empty list when the datastore is not VMFS or no array holds its volume, because
     * volumeName then stays null. Otherwise it returns one DTO per snapshot the controller reports
     * for that volume.
     */
    @Override
    public synchronized List<SnapshotDTO> getSnaphots(String datastoreID, List<StorageArray> storageArrays) throws StorageServerException, VCenterPropertyFetchException {
        LOGGER.info("getSnapshot()------> ");
        LOGGER.info("Getting the Snapshots for datastoreID:- {}", datastoreID);
        List<SnapshotDTO> snapshotDTOs = new ArrayList<>();
        String datastoreNAA = getNaaForDatastore(datastoreID);
        
        // Must run before the field reads below. The fields belong to this call only while the
        // method holds the lock.
        getStorageArrayForVolume(datastoreNAA, storageArrays);

        if(volumeName != null && !volumeName.isEmpty()) {
            List<RequestParameter> parameters = new ArrayList<>();
            RequestParameter parameter = new RequestParameter();
            parameter.setName("show");
            parameter.setValue(SNAPSHOTS);
            parameters.add(parameter);
            parameter = new RequestParameter();
            parameter.setName("volume");
            parameter.setValue(volumeName);
            parameters.add(parameter);

            // The request goes to the controller that matched, asking for snapshots of that one
            // volume.
            RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class,
                    RootResponse.class, parameters);
            for (RootObject ro : rootResponse.getRootObjects()) {
                // Only snapshot objects become DTOs. Other base types in the reply are skipped.
                if(ro.getBasetype().equalsIgnoreCase(SNAPSHOTS)) {
                    SnapshotDTO snapshotDTO = new SnapshotDTO();
                    snapshotDTO.setVolumeName(volumeName);
                    for(Property p : ro.getProperties()) {
                        // A property that is absent leaves the matching DTO field unset. The
                        // volume name is still filled from the lookup.
                        if(p.getName().equalsIgnoreCase("creation-date-time-numeric")) {
                            snapshotDTO.setTimeStamp(p.getContent());
                        } else if(p.getName().equalsIgnoreCase("name")) {
                            snapshotDTO.setSnapshotName(p.getContent());
                        }
                    }
                    snapshotDTOs.add(snapshotDTO);
                }
            }
            LOGGER.info("Sucessfully got the Snapshots for the Datastore");
        }
        return snapshotDTOs;
    }

    /**
     * Only VMFS datastores yield a disk name; any other type returns null. The name is taken from
     * the first extent only.
     */
    private String getNaaForDatastore(String datastoreID) throws VCenterPropertyFetchException {
        LOGGER.info("getNaaForDatastore()------> ");
        LOGGER.info("Getting the NAA for datastoreID:- {}", datastoreID);
        DatastoreVMware datastoreVMware = vMwareDatastoreDataService.getDatastoreMangedObjectInfo(datastoreID);
        DatastoreInfo datastoreInfo = datastoreVMware.getDatastoreInfo();
        String datastoreNAA = null;
        if(datastoreInfo instanceof VmfsDatastoreInfo){
            VmfsDatastoreInfo vmfsDatastoreInfo = (VmfsDatastoreInfo) datastoreInfo;
            datastoreNAA = vmfsDatastoreInfo.getVmfs().
                    getExtent().get(0).getDiskName();
        }
        LOGGER.info("Successfully got the NAA {} for datastoreID {}", datastoreNAA, datastoreID);
        return datastoreNAA;
    }

    /**
     * Finds the storage array holding the volume of the datastore and stores the
     * volume name, pool, size, controller IP and storage id in the fields.
     * @throws StorageServerException
     */
    private void getStorageArrayForVolume(String datastoreNAA, List<StorageArray> storageArrays) throws StorageServerException {

        LOGGER.info("getStorageArrayForVolume()------> ");
        LOGGER.info("Getting Storage Array and volumeName for the Volume by using datastore NAA :- {}", datastoreNAA);
        List<String> resultList = new ArrayList<>();
        // Reset so values from an earlier request can never leak into this one. With an empty
        // array list everything stays null and 0.
        volumeName = poolNameForVolume = volumeSize = volumeUnit = controllerIp = null;
        storageIdForDatastore = 0;
        // Arrays are tried in list order and the first match wins. If two arrays report the same
        // wwn, the earlier one is chosen.
        for (StorageArray storageArray : storageArrays) {
            resultList =  checkForExistenceOfVolumeInStorageArray(storageArray.getControllerIPA(), datastoreNAA);
            // Each pass overwrites name, pool, size and unit, so when no array matches they hold
            // the last array's values, with name and pool null. controllerIp and
            // storageIdForDatastore are set only on a match and otherwise stay null and 0. Index
            // 2, the display string, is not kept.
            volumeName = resultList.get(0);
            poolNameForVolume = resultList.get(1);
            volumeSize = resultList.get(3);
            volumeUnit = resultList.get(4);
            if(volumeName != null) {
                controllerIp = storageArray.getControllerIPA();
                storageIdForDatastore = storageArray.getId();
                break;
            }
        }
        LOGGER.info("Got the VolumeName {} and controllerIP {}", volumeName, controllerIp);
    }

    /**
     * Takes the disk name directly, not a datastore id, and uses only local state, so it does not
     * touch the shared fields. The map is empty when no array matches. Otherwise it holds
     * volumeName and controllerIP.
     */
    @Override
    public Map<String, String> getStorageArrayForMountUnmountVolume(String datastoreNAA, 
    		List<StorageArray> storageArrays) throws StorageServerException {
    	LOGGER.info("START -> getStorageArrayForMountUnmountVolume()");
        Map<String, String> infoMap = new HashMap<>();
        for (StorageArray storageArray : storageArrays) {
            // Only index 0, the volume name, decides the match. The other details are ignored.
            String volume = checkForExistenceOfVolumeInStorageArray(storageArray.getControllerIPA(), datastoreNAA).get(0);
            if(volume != null) {
            	infoMap.put(VOLUME_NAME, volume);
            	infoMap.put("controllerIP", storageArray.getControllerIPA());
            	break;
            }
        }
        LOGGER.info("END -> getStorageArrayForMountUnmountVolume()");
    	return infoMap;
    }
    
    /**
     * On a match the map has result "true" plus volume name, controller IP and volume type. The
     * type is "" if the array gave none. On a miss it holds only result "false".
     */
    @Override
    public Map<String, String> isDatastoreDiscoverdOnStorage(String datastoreId, 
    		List<StorageArray> storageArrays) throws StorageServerException, VCenterPropertyFetchException {
    	// A non-VMFS datastore yields a null disk name, which never matches, so the result is
    	// "false".
    	String datastoreNAA = getNaaForDatastore(datastoreId);
    	LOGGER.info("START -> isDatastoreDiscoverdOnStorage()");
    	Map<String, String> infoMap = new HashMap<>();
        for (StorageArray storageArray : storageArrays) {
        	List<String> infoList = checkForExistenceOfVolumeInStorageArray(storageArray.getControllerIPA(), datastoreNAA);
            String volume = infoList.get(0);
            if(volume != null) {
            	infoMap.put("result", Boolean.toString(true));
            	infoMap.put(VOLUME_NAME, volume);
            	infoMap.put("controllerIP", storageArray.getControllerIPA());
            	infoMap.put("volumeType", infoList.get(5));
            	return infoMap;
            }
        }
        LOGGER.info("END -> isDatastoreDiscoverdOnStorage()");
        infoMap.put("result", Boolean.toString(false));
    	return infoMap;
    }

    /**
     * To check whether the volume to which datastore is created exists in the storage array
     * @return volume name, pool name, display size, size value, size unit and volume type
     * @throws StorageServerException
     */
    private List<String> checkForExistenceOfVolumeInStorageArray(String controllerIp, 
    		String datastoreNAA) throws StorageServerException {

        LOGGER.info("checkForExistenceOfVolumeInStorageArray()------------>");
        // Callers read this list by index: 0 name, 1 pool, 2 display size, 3 size value, 4 size
        // unit, 5 volume type.
        List<String> listToReturn = new ArrayList<>();
        String volumeName = null;
        String volumeType = "";
        RequestParameter parameter = new RequestParameter();
        List<RequestParameter> parameters = new ArrayList<>();
        parameter.setName("show");
        parameter.setValue("volumes");
        parameters.add(parameter);

        RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class,
                RootResponse.class, parameters);

        String poolNameForVolume = null;
        // -1 means the property has not been seen yet. Both values reach getSizeToDsiplay even
        // when no volume matched.
        long totalSize = -1;
        Integer blockSize = -1;
        boolean allDetailsFound = false;
        // Each volumes object is checked for its wwn property. Only a matching object is scanned
        // again for its details.
        for (RootObject ro : rootResponse.getRootObjects()) {
            if(ro.getBasetype().equalsIgnoreCase("volumes")) {
                for(Property p : ro.getProperties()) {
                    if(p.getName().equalsIgnoreCase("wwn")) {
                        // The match ignores case and accepts either the whole disk name or the
                        // name with its first four characters dropped. For example, "naa.600abc"
                        // matches a wwn of "600ABC". A null disk name never matches.
                        if(datastoreNAA != null && (datastoreNAA.equalsIgnoreCase(p.getContent()) || datastoreNAA.substring(4, datastoreNAA.length()).
                        		equalsIgnoreCase(p.getContent()))) {
                            // The rescan starts at the object's first property, so details listed
                            // before the wwn are still picked up.
                            for(Property property : ro.getProperties()) {
                                if(property.getName().equalsIgnoreCase("volume-name")) {
                                    volumeName = property.getContent();
                                }
                                if(property.getName().equalsIgnoreCase("storage-pool-name")) {
                                    poolNameForVolume = property.getContent();
                                }
                                if(property.getName().equalsIgnoreCase("size-numeric")) {
                                    totalSize = Long.parseLong(property.getContent());
                                }
                                if(property.getName().equalsIgnoreCase("blocks")) {
                                    // Reads the blocksize attribute of the blocks property, not
                                    // its content.
                                    blockSize = Integer.parseInt(property.getBlocksize());
                                }
                                if(property.getName().equalsIgnoreCase("volume-type")) {
                                    volumeType = property.getContent();
                                }
                                // Property reading stops once name, pool, size, blocks and type
                                // are known.
                                if(volumeName != null && poolNameForVolume != null && totalSize != -1 && blockSize != -1 && !volumeType.isEmpty()) {
                                    allDetailsFound = true;
                                    break;
                                }
                            }
                            // keep searching while the matched volume lacks some of the details
                            if(allDetailsFound) {
                                break;
                            }
                        }
                    } 
                }
            } 
            if(allDetailsFound) {
            	break;
        	}
        }
        // The code requires the display string to be "<value> <unit>" with a space between them. A
        // string such as "100.0 GB" gives "100.0" at index 3 and "GB" at index 4.
        String dispalySize = VCenterServerUtilities.getSizeToDsiplay(totalSize, blockSize);
        listToReturn.add(volumeName);
        listToReturn.add(poolNameForVolume);
        listToReturn.add(dispalySize);
        listToReturn.add(dispalySize.split(" ")[0]);
        listToReturn.add(dispalySize.split(" ")[1]);
        listToReturn.add(volumeType);
        return listToReturn;
    }

    /**
     * Fills the controller IP and volume name that takeSnapshot sends. Both are null when no array
     * holds the volume. The snapshot name is left for the caller to set.
     */
    @Override
    public synchronized TakeSnapshotDTO getVolumeNameForDatastore(String datastoreID, 
    		List<StorageArray> storageArrays) throws VCenterPropertyFetchException, StorageServerException {
        LOGGER.info("getVolumeNameForDatastore()------------>");
        String datastoreNAA = getNaaForDatastore(datastoreID);
        getStorageArrayForVolume(datastoreNAA, storageArrays);
        TakeSnapshotDTO takeSnapshotDTO = new TakeSnapshotDTO();
        takeSnapshotDTO.setControllerIP(controllerIp);
        takeSnapshotDTO.setVolumeName(volumeName);
        LOGGER.info("Got the volumeName: {} for the datastoreID {}", volumeName, datastoreID);
        return takeSnapshotDTO;
    }

    /**
     * No lookup happens here: the controller, volume and snapshot name all come from the DTO. On
     * FAIL the return message becomes the array's return code. Otherwise it is a message key.
     */
    @Override
    public Response takeSnapshot(TakeSnapshotDTO takeSnapshotDTO) throws StorageServerException {
        LOGGER.info("takeSnapshot()------------>");
        List<RequestParameter> parameters = new ArrayList<>();
        RequestParameter parameter = new RequestParameter();
        parameter.setName("create");
        parameter.setValue(SNAPSHOTS);
        parameters.add(parameter);

        parameter = new RequestParameter();
        parameter.setName("volumes");
        parameter.setValue(takeSnapshotDTO.getVolumeName());
        parameters.add(parameter);

        // This parameter carries only a value, the new snapshot name, and no name.
        parameter = new RequestParameter();
        parameter.setValue(takeSnapshotDTO.getSnapName());
        parameters.add(parameter);

        RootResponse rootResponse = restClientService.sendRequest(takeSnapshotDTO.getControllerIP(), 
        		String.class,RootResponse.class, parameters);
        Response response = getResponseObject(rootResponse);
        // Status is compared by its name string, so any status other than FAIL counts as success.
        if(response.getStatus().toString().equalsIgnoreCase(Status.FAIL.name())) {
        	response.setReturnMessage((String) response.getReturnObject());
        } else {
        	response.setReturnMessage("snapshot.created.successfully");
        }
        return response;
    }
    
    /**
     * Scans status objects in the reply. A response-type-numeric of "0" sets SUCCESS and any other
     * value, such as "1", sets FAIL. The return-code content becomes the return object. The scan
     * stops once both are seen, and a reply without them leaves the Response as constructed.
     */
    private Response getResponseObject(RootResponse rootResponse) {
    	Response response = new Response();
    	String returnCode = null;
    	boolean gotResponseType = false;
        for (RootObject ro : rootResponse.getRootObjects()) {
            if(ro.getBasetype().equalsIgnoreCase("status")) {
                for(Property p : ro.getProperties()) {
                	if(p.getName().equalsIgnoreCase("response-type-numeric")) {
                		if(p.getContent().equalsIgnoreCase("0")) {
                			response.setStatus(Status.SUCCESS);
                		} else {
                			response.setStatus(Status.FAIL);
                		}
                		gotResponseType = true;
                	} else if(p.getName().equalsIgnoreCase("return-code")) {
                		returnCode = p.getContent();
                		response.setReturnObject(returnCode);
                	}
                	if(gotResponseType && returnCode != null) {
                		break;
                	}
                }
                // continue with the next status object until both values are known
                if(gotResponseType && returnCode != null) {
                	break;
                }
            } 
        }
    	return response;
    }

	/**
	 * The lookup gives the controller IP and lets the method fail early with a message key when no
	 * volume matches. The delete request itself names only the snapshot, not the volume.
	 */
	@Override
	public synchronized Response deleteSnapshot(String snapshotName, String datastoreID, 
			List<StorageArray> storageArrays) throws VCenterPropertyFetchException, StorageServerException {
		LOGGER.info("deleteSnapshot()------------>");
		String datastoreNAA = getNaaForDatastore(datastoreID);
		getStorageArrayForVolume(datastoreNAA, storageArrays);
		if(volumeName == null) {
			return new Response(Status.FAIL, "datastore.details.not.available", null);
		}
		List<RequestParameter> parameters = new ArrayList<>();
		RequestParameter parameter = new RequestParameter();
		parameter.setName("delete");
		parameter.setValue("snapshot");
		parameters.add(parameter);

		parameter = new RequestParameter();
		// Like the snapshot name in takeSnapshot, this parameter has a value and no name.
		parameter.setValue(snapshotName);
		parameters.add(parameter);

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, 
				String.class,RootResponse.class, parameters);
		LOGGER.info("Successfully deleted the snapshot");
		Response response = getResponseObject(rootResponse);
		if(response.getStatus().toString().equalsIgnoreCase(Status.FAIL.name())) {
			response.setReturnMessage((String) response.getReturnObject());
        } else {
        	response.setReturnMessage("snapshot.deleted.successfully");
        }
		return response;
	}

	/**
	 * Hands the whole clone over to the task executor. No lookup or validation happens here;
	 * validateCloneSnapshot is a separate call.
	 */
	@Override
	public Response cloneSnapshot(CloneSnapshotDTO cloneSnapshotDTO, 
			List<StorageArray> storageArrays) throws VCenterPropertyFetchException {
		return taskExecutor.cloneDatastore(cloneSnapshotDTO, storageArrays);

	}

	/**
	 * Runs three steps in order, and the first failure returns FAIL with a message key. First the
	 * new name is checked against vCenter datastore names, ignoring case. Then the source
	 * datastore's controller is found. Last the name is checked against that array's volume names,
	 * with case counted. On SUCCESS the return message is the requested name.
	 */
	@Override
	public Response validateCloneSnapshot(CloneSnapshotDTO cloneSnapshotDTO,
			List<StorageArray> storageArrays) throws StorageServerException, JSONException {
		LOGGER.info("START-> validateCloneSnapshot");
		
		try {
			String existingDataStores = vCenterApiService.getDatastores(AppContext.getVCenterIP());
			
			JSONObject datastoresJson = new JSONObject(existingDataStores);
			// Reads the "value" array of the datastore listing and compares each entry's "name"
			// field with the requested name.
			JSONArray jsonArray = datastoresJson.getJSONArray("value");
			JSONObject dsObject=null;
			boolean dsNameAlreadyExists = false;
			for (int i = 0; i < jsonArray.length(); i++) {
				dsObject = jsonArray.getJSONObject(i);
				if (dsObject != null && dsObject.getString("name").equalsIgnoreCase(cloneSnapshotDTO.getNewDatastoreName())) {
					dsNameAlreadyExists = true;
					break;
				}
			}
			if(dsNameAlreadyExists) {
				return new Response(Status.FAIL,"ds.name.already.exists",null);
			}
		} catch (JSONException ex) {
			// Any JSON parsing failure is thrown again as a new JSONException whose message
			// includes the original.
			throw new JSONException("Exception occurred while validating datastor request: "+ex);
		}
		
		
		Map<String, String> dsDetails= null;
		try {
			// A VCenterPropertyFetchException becomes a FAIL response, while
			// StorageServerException is not caught here and reaches the caller.
			dsDetails = snapshotManagementService.getControllerIPandVolumeNameForDS(cloneSnapshotDTO.getDatastoreID(), storageArrays);
		} catch (VCenterPropertyFetchException e) {
			return new Response(Status.FAIL,"error.datastore.read.operation",null);
		}
		String dsNameInRequest = cloneSnapshotDTO.getNewDatastoreName();

		String controllerIP = dsDetails.get("controllerIP");
		VolumeDTO dto = new VolumeDTO();
		dto.setControllerIP(controllerIP);
		dto.setVolumeName(dsNameInRequest);

		RootResponse rootResponse = volumeService.getVolumeDetailsForValidationRequest(dto);
		Set<String> volumes = new HashSet<>();
		for (RootObject ro : rootResponse.getRootObjects()) {
			// Only the first volume-name of each volumes object is collected. The set is then
			// tested with exact, case-sensitive equality.
			if (ro.getBasetype().equalsIgnoreCase("volumes")) {
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase("volume-name")) {
						volumes.add(p.getContent());
						break;
					}
				}
			}
		}

		if (volumes.contains(dsNameInRequest)) {
			LOGGER.error("Volume with name {} already exists", dsNameInRequest);
			return new Response(Status.FAIL, "volume.name.already.exists", null, false);
		}

		LOGGER.info("END-> validateCloneSnapshot");
		return new Response(Status.SUCCESS,dsNameInRequest,null,false);

	}

	/**
	 * Copies the shared fields into a new map while holding the lock, so the caller gets a copy a
	 * later request cannot change. storageIdForDatastore becomes the string "0" when no array
	 * matched, and datastoreNAA is null for a non-VMFS datastore.
	 */
	@Override
	public synchronized Map<String, String> getControllerIPandVolumeNameForDS(String datastoreID, 
			List<StorageArray> storageArrays) throws VCenterPropertyFetchException, StorageServerException {
		String datastoreNAA = getNaaForDatastore(datastoreID);
		getStorageArrayForVolume(datastoreNAA, storageArrays);
		Map<String, String> dsDetailMap = new HashMap<>();
		dsDetailMap.put(VOLUME_NAME, volumeName);
		dsDetailMap.put("controllerIP", controllerIp);
		dsDetailMap.put("poolNameForVolume", poolNameForVolume);
		dsDetailMap.put("volumeSize", volumeSize);
		dsDetailMap.put("volumeUnit", volumeUnit);
		dsDetailMap.put("storageIdForDatastore", storageIdForDatastore+"");
		dsDetailMap.put("datastoreNAA", datastoreNAA);
		return dsDetailMap;
	}

	/**
	 * Getting the pools details of the storage array to which the datastore is
	 * created.
	 */
	@Override
	public Response getPoolDetailsForCloneDS(String datastoreID, 
			List<StorageArray> storageArrays) throws StorageServerException {
		LOGGER.info("getPoolDetailsForCloneDS()---START");
		Response response = new Response();
		Map<String, Object> dsDetailMap = new HashMap<>();
		try {
			String storageVolume = null; 
			String ip = null;
			String datastoreNAA = getNaaForDatastore(datastoreID);
			String poolOfVolume = null;
			
			// Uses local variables only, so it needs no lock and leaves the shared fields alone.
			// The first array holding the volume ends the search.
			for (StorageArray storageArray : storageArrays) {
	            List<String> list =  checkForExistenceOfVolumeInStorageArray(storageArray.getControllerIPA(), datastoreNAA);
	            storageVolume = list.get(0);
	            poolOfVolume =  list.get(1);
	            if(storageVolume != null) {
	            	// The request target comes from the health service, looked up by array id, not
	            	// the matched array's controllerIPA. A null or empty result stops the method
	            	// below.
	            	ip = hostStorageMappingService.getStorageControllerIPWithHealth(storageArray.getId());
	            	break;
	            }
	        }
			// Both early returns set only a message key. The status is left as the new Response
			// set it.
			if(storageVolume == null || storageVolume.isEmpty()) {
				response.setReturnMessage("datastore.details.not.available");
				return response;
			}
			
			if(ip == null || ip.isEmpty()) {
				response.setReturnMessage("no.healthy.controller.found");
				return response;
			}

			// The pool request goes to the healthy controller found above, with parameters built
			// by requestBuilder.
			RootResponse rootResponse = restClientService.sendRequest(ip, String.class,
					RootResponse.class, requestBuilder.getPoolsData());

			Set<PoolForDSDTO> pools = new HashSet<>();

			for (RootObject ro : rootResponse.getRootObjects()) {
				if(ro.getBasetype().equalsIgnoreCase("pools")) {
					PoolForDSDTO pool = new PoolForDSDTO();
					// Only the pool name is read. A pool object without a name still adds a DTO
					// whose name is unset.
					for(Property p : ro.getProperties()) {
						if(p.getName().equalsIgnoreCase("name")) {
							pool.setName(p.getContent());
							break;
						}
					}
					pools.add(pool);
				}
			}
			dsDetailMap.put("existingVolumeName", storageVolume);
			dsDetailMap.put("controllerIP", ip);
			dsDetailMap.put("pools", pools);
			// The default pool is the one holding the source volume, so the clone can start on the
			// same pool.
			dsDetailMap.put("defaultPool", poolOfVolume);
			response.setStatus(Status.SUCCESS);
			response.setReturnMessage("volumeandpool.fetched.for.clone");
			response.setReturnObject(dsDetailMap);
		} catch (VCenterPropertyFetchException e) {
			LOGGER.error("ERROR--getPoolDetailsForCloneDS()-{}",e.getMessage());
			response.setReturnMessage(e.getMessage());
		}
		LOGGER.info("getPoolDetailsForCloneDS()---END");
		return response;
	}
	
	/**
	 * Gets the datastore's VMs and runs one QuiesceDatastoreVMsTask per VM on a pool of 10
	 * threads, so at most 10 run at once. It then waits for every result in submission order and
	 * logs it.
	 */
	@Override
	public void quiesceVMsonDatastore(String datastoreId) throws VCenterPropertyFetchException, 
			InterruptedException, ExecutionException {
		LOGGER.info("START -> quiesVMsonDatastore({})", datastoreId);
		 
		DatastoreVMware datastoreSystem = vMwareDatastoreDataService.getDatastoreMangedObjectInfo(datastoreId);
	
		ArrayOfManagedObjectReference vmMors =  datastoreSystem.getVmArrayOfMOReference();
		
		ExecutorService executor = Executors.newFixedThreadPool(10);
		
		List<Future<Status>> quiesceVMsStatus = new ArrayList<>();
		
		for (ManagedObjectReference vmMor : vmMors.getManagedObjectReference()) {
			quiesceVMsStatus.add(executor.submit(new QuiesceDatastoreVMsTask(vmMor, vmwarePropertyProcessor)));
		}
		// already submitted tasks still run; the pool threads end afterwards
		executor.shutdown();
		
		// The second loop walks the same VM list in the same order, so index i pairs each VM with
		// its own future.
		int i=0;
		for (ManagedObjectReference vmMor : vmMors.getManagedObjectReference()) {
			// Blocks until that VM's task ends. An exception thrown in a task comes out here as
			// ExecutionException, which ends the wait for the VMs after it.
			Status status = quiesceVMsStatus.get(i).get();
			LOGGER.info("Quiesce operation for VM with Id {} is  {}", vmMor.getValue(), status.name());
			i++;
		}
		LOGGER.info("END -> quiesVMsonDatastore({})", datastoreId);
	}

	/**
	 * Asks the controller for every snapshot without a volume filter. storageId is used only in
	 * the log. Returns two elements: the set of parent volume names, then a map from snapshot name
	 * to creation date.
	 */
	@Override
	public List<Object> getAllSnaphots(Long storageId, String controllerIP) 
			throws StorageServerException {
		LOGGER.info("getAllSnapshots()------> ");
		LOGGER.info("Getting the Snapshots for Storage ID:- {}", storageId);
		List<Object> details = new ArrayList<>();
		Set<String> baseVolumes = new HashSet<>();
		Map<String, String> snapshotsInfo = new HashMap<>();
		List<RequestParameter> parameters = new ArrayList<>();
        RequestParameter parameter = new RequestParameter();
        parameter.setName("show");
        parameter.setValue(SNAPSHOTS);
        parameters.add(parameter);

        RootResponse rootResponse = restClientService.sendRequest(controllerIP, String.class,
                RootResponse.class, parameters);
        for (RootObject ro : rootResponse.getRootObjects()) {
        	if(ro.getBasetype().equalsIgnoreCase(SNAPSHOTS)) {
        		String snapshotName = "", creationDate = "";
        		for(Property property : ro.getProperties()) {
        			if(property.getName().equalsIgnoreCase("volume-parent")) {
                        baseVolumes.add(property.getContent());
                    } if(property.getName().equalsIgnoreCase("name")) {
                        snapshotName = property.getContent();
                    } if(property.getName().equalsIgnoreCase("creation-date-time")) {
                    	creationDate = property.getContent();
                    } 
        		}
        		// Only snapshots with both a name and a date go into the map, and a repeated name
        		// keeps the later date. Parent volumes are collected even when these are missing.
        		if(!snapshotName.isEmpty() && !creationDate.isEmpty()) {
        			snapshotsInfo.put(snapshotName, creationDate);
        		}
        	}
        }
        
        details.add(baseVolumes);
        details.add(snapshotsInfo);
        LOGGER.info("Sucessfully got the Snapshots for Storage array");
        return details;
	}

}
