/*
 * Runs as a background job that provisions a datastore from start to finish and reports its
 * progress through a vCenter task. run creates the task, rejects a datastore name that is already
 * in use and keeps only the hosts that the storage array has discovered. It then creates a volume
 * or reuses one, maps it, reads its WWN and passes that WWN to the iSCSI or FC datastore creation
 * call. Two flags record whether a volume was created and whether it was mapped. On an exception
 * the task is marked failed, and revertDatastoreCreationProcess undoes those storage steps unless
 * revertDSProcess was cleared.
 */
package dorbevo.vmware.datastoretasks;

import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.VolumeDTO;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.AppContext;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.DatastoreAlreadyExistsException;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterTaskManagerException;
import dorbevo.vmware.exception.VolumeCreationFailedException;
import dorbevo.vmware.exception.VolumeMappingFailedException;
import dorbevo.vmware.service.StorageProvisioningService;
import dorbevo.vmware.service.VCenterApiService;
import dorbevo.vmware.task.service.VCenterTaskService;

public class CreateDatastoreTask implements Runnable{

	private static final Logger LOGGER = Logger.getLogger(CreateDatastoreTask.class.getSimpleName());
	
	/**
	 * Request being provisioned; run fills in its storage controller IP and replaces its host list
	 * with the discovered hosts, so every later service call sees those values.
	 */
	private DatastoreDTO datastoreDTO;

	private VCenterTaskService vCenterTaskService;
	
	private VCenterApiService vCenterApiService;
	
	private VolumeService volumeService;
	
	private StorageProvisioningService storageProvisioningService;	
	
	private HostStorageMappngService hostStorageMappingService;	

	public CreateDatastoreTask(DatastoreDTO datastoreDTO, 
			VCenterTaskService vCenterTaskService,
			VCenterApiService vCenterApiService,
			VolumeService volumeService,
			StorageProvisioningService storageProvisioningService,
			HostStorageMappngService hostStoragemappingService) {
		
		this.datastoreDTO = datastoreDTO;
		this.vCenterTaskService = vCenterTaskService;
		this.vCenterApiService = vCenterApiService;
		this.volumeService = volumeService;
		this.storageProvisioningService = storageProvisioningService;
		this.hostStorageMappingService = hostStoragemappingService;
	}

	@Override
	public void run(){

		String methodName = "CreateDatastoreTask->run";
		LOGGER.debug(methodName + " START");

		String thread = Thread.currentThread().getName();
		String taskKey = null;
		// Starting progress value; later steps raise it to 10, 20 and 40 before the datastore
		// creation call receives the task key.
		int taskPercentage = 5;

	

		// These flags tell the revert step what to undo, and each is set only after its call
		// succeeds; if the run fails before the volume step, both stay false and nothing on the
		// array is removed.
		boolean isVolumeCreated = Boolean.FALSE;
		boolean isVolumeMapped = Boolean.FALSE;
		String disqualifiedHosts = "";
		int disqualifiedHostsCount = 0;
		// Cleared before each exception caused by undiscovered hosts, so in those cases the catch
		// block only marks the task failed and leaves any volume, mapping or datastore in place.
		boolean revertDSProcess = true;
		try{
			List<VCenterHostDetailsBO> vCenterHostDetailsBOs = datastoreDTO.getHosts();
			
			// One host gets a task on its HostSystem; more hosts get a task on the cluster ID of
			// the first host only. An empty list throws at get(0) before any task exists, so the
			// catch block reports the error with a null task key.
			if(vCenterHostDetailsBOs.size() == Integer.valueOf(1)){
				ManagedObjectReference hostMOR = new ManagedObjectReference();
				hostMOR.setType("HostSystem");
				hostMOR.setValue(vCenterHostDetailsBOs.get(0).getHostID());
				taskKey = vCenterTaskService.createTask(hostMOR, "STORAGE_PROVISIONING_TASK");
				LOGGER.debug("[" + thread + "]taskKey="+taskKey + " hostId="+vCenterHostDetailsBOs.get(0).getHostID());
			}else{
				ManagedObjectReference clusterMOR = new ManagedObjectReference();
				clusterMOR.setType("ClusterComputeResource");
				clusterMOR.setValue(vCenterHostDetailsBOs.get(0).getClusterID());
				taskKey = vCenterTaskService.createTask(clusterMOR, "STORAGE_PROVISIONING_TASK");
				LOGGER.debug("[" + thread + "]taskKey="+taskKey + " cluster id="+vCenterHostDetailsBOs.get(0).getClusterID());
			}
			
		
			vCenterTaskService.setTaskStateToRunning(taskKey);
			
			vCenterTaskService.updateProgress(taskKey, taskPercentage);
			
			String storageId = datastoreDTO.getStorageServerId();
		
			// The storage server ID must parse as a long; otherwise parseLong throws and the task
			// fails before any storage work is done.
			datastoreDTO.setStorageServerIP(hostStorageMappingService.
					getStorageControllerIPWithHealth(Long.parseLong(storageId)));
			boolean dsNameAlreadyExists = false;
			String existingDataStores = vCenterApiService.getDatastores(AppContext.getVCenterIP());
			JSONObject datastoresJson = new JSONObject(existingDataStores);
			JSONArray array = datastoresJson.getJSONArray("value");
			JSONObject dsObject = null;
			// Compares names case-insensitively against the "value" array of the vCenter response,
			// so a requested "DS1" conflicts with an existing "ds1".
			for(int i=0;i<array.length();i++){
				dsObject = array.getJSONObject(i);
				if(dsObject != null && dsObject.getString("name").equalsIgnoreCase(datastoreDTO.getDatastoreName())){
					dsNameAlreadyExists = true;
					break;
				}
			}
			if(dsNameAlreadyExists){
				LOGGER.error("Datastore with name "+datastoreDTO.getDatastoreName() + " already exists");
				throw new DatastoreAlreadyExistsException("Datastore with same name already exists.",
						"1000");
			}
				
			// Host initiators are added on the array first, so getDiscoveredHostsList can report
			// which host IDs the array now sees.
			volumeService.searchAddHostInitiatorsToStorage(datastoreDTO);
			Set<String> discoveredHosts = volumeService.getDiscoveredHostsList(datastoreDTO); 
			List<VCenterHostDetailsBO> newHostListForDatastore = new ArrayList<>();
			for(VCenterHostDetailsBO host:datastoreDTO.getHosts()){
				if(discoveredHosts.contains(host.getHostID())){
					newHostListForDatastore.add(host);
				}else{
					disqualifiedHosts += host.getIpAddress() + ",";
					disqualifiedHostsCount++;
				}
			}
			// The task fails here only when every host is undiscovered. For example, with three
			// hosts of which one is undiscovered, the other two continue and the third is reported
			// after the datastore is created.
			if(disqualifiedHostsCount == datastoreDTO.getHosts().size()) {
				LOGGER.info("No host is discovered on storage array, so setting the task state to failed.");
				revertDSProcess = false;
				// Removes the trailing comma from the accumulated list, so "a,b," becomes "a,b".
				disqualifiedHosts = disqualifiedHosts.substring(0, disqualifiedHosts.length() - 1);
				throw new Exception("Failed to create datastore on ESXi hosts: "
										+ disqualifiedHosts + " as initiators/adapters are not discovered on storage array.");
			}
			// From here on, mapping and datastore creation target only the discovered hosts.
			datastoreDTO.setHosts(null);
			datastoreDTO.setHosts(newHostListForDatastore);
			vCenterTaskService.updateProgress(taskKey, 10);
		
			
			
			//create volume
			VolumeDTO volumeDTO = new VolumeDTO();
			volumeDTO.setControllerIP(datastoreDTO.getStorageServerIP());
			volumeDTO.setPool(datastoreDTO.getPool().toString());
			// The volume is named after the datastore unless an existing volume name is given
			// below, which replaces it.
			volumeDTO.setVolumeName(datastoreDTO.getDatastoreName());
			volumeDTO.setVolumeSize(datastoreDTO.getDatastoreSize());
			volumeDTO.setVolumeUnit(datastoreDTO.getDatastoreSizeUnit());
			
			Response volumeCreationResponse=null;
			boolean isExistingVolume = false;
	
			// A non-empty existing volume name skips creation, so volumeCreationResponse stays
			// null and the named volume is only mapped.
			if(datastoreDTO.getExistingVolumeName() != null && !datastoreDTO.getExistingVolumeName().isEmpty()){
				isExistingVolume = true;
				volumeDTO.setVolumeName(datastoreDTO.getExistingVolumeName());
			}else{
				volumeCreationResponse = volumeService.createVolume(volumeDTO);	
			}

			vCenterTaskService.updateProgress(taskKey, 20);

			if((isExistingVolume ||  (volumeCreationResponse != null && volumeCreationResponse.getStatus().equals(Status.SUCCESS)))){

			

				// Stays false for a reused volume, so the revert step never deletes a volume that
				// this run did not create.
				if(isExistingVolume) {			
					isVolumeCreated= false;
				}else {
					isVolumeCreated = true;
				}
				
				Response volumeMappingResponse = volumeService.mapVolume(datastoreDTO, isExistingVolume);

				if(volumeMappingResponse.getStatus().equals(Status.SUCCESS)){
					isVolumeMapped = true;
					
					LOGGER.debug("Volume is mapped with hosts successfully.");
			
					vCenterTaskService.updateProgress(taskKey, 40);
				
					// get the volume details to find the WWN needed for the datastore.
					RootResponse volumeDetailsResponse = null;
					String wwnOfCreatedVolume = null;

					// Takes the "wwn" property of the first "volumes" root object. If no such
					// property is found, the WWN stays null and is passed to the creation call
					// unchanged.
					volumeDetailsResponse = volumeService.getVolumeDetails(volumeDTO);				
					for(RootObject ro:volumeDetailsResponse.getRootObjects()){
						if(ro.getBasetype().equalsIgnoreCase("volumes")){
							for(Property p:ro.getProperties()){
								if(p.getName().equalsIgnoreCase("wwn")){
									wwnOfCreatedVolume = p.getContent();
									break;
								}							
							}
							break;
						}
					}
					
					//create datastore.
					if(datastoreDTO.getInitiatorProtocol().equalsIgnoreCase("iSCSI")){
						storageProvisioningService.createISCSIDatastore(datastoreDTO, wwnOfCreatedVolume, taskKey,isExistingVolume);
					}else if(datastoreDTO.getInitiatorProtocol().equalsIgnoreCase("FC")){
						storageProvisioningService.createFCDatastore(datastoreDTO, wwnOfCreatedVolume, taskKey,isExistingVolume);
					} else if (datastoreDTO.getInitiatorProtocol().equalsIgnoreCase("SAS")) {
						storageProvisioningService.createFCDatastore(datastoreDTO, wwnOfCreatedVolume, taskKey,isExistingVolume);
                    }
					
					// Runs where only some hosts qualified are reported as failed after the
					// datastore already exists on the discovered hosts; the volume and its mapping
					// are kept because revertDSProcess is cleared.
					if(!disqualifiedHosts.isEmpty()) {
						revertDSProcess = false;
						disqualifiedHosts = disqualifiedHosts.substring(0, disqualifiedHosts.length() - 1);
						throw new Exception("Failed to create datastore on hosts: "
											+ disqualifiedHosts + " as initiators/adapters are not discovered on storage array.");
					}
					// set task status to success
					vCenterTaskService.setTaskStateToSuccess(taskKey);

				}else{
					LOGGER.error("Volume mapping is failed.");
					throw new VolumeMappingFailedException("Volume mapping to hosts is failed.", "1003");
				}
			}else{
				LOGGER.error("Voume creation is failed.");
				throw new VolumeCreationFailedException("Volume creation failed on storage",
						"1001");
			}
		} catch (Exception e) {

			LOGGER.error("Exception occurred while provisioning the datastore::" + e.getMessage());

			// set task status to error
			try{
				// Has its own try block, so a failure while marking the task still lets the revert
				// step run.
				vCenterTaskService.setTaskStateToError(taskKey, VCPStatusAndErrorCodes.
						DATASTORE_CREATION_FAILED.getStatusOrErrorCode(), e.getMessage());
			}catch(VCenterTaskManagerException ex){
				LOGGER.error("Exception occurred while provisioning the datastore::" + ex.getMessage());
			}
			try{
				if(revertDSProcess) {
					revertDatastoreCreationProcess(datastoreDTO, thread, isVolumeCreated, isVolumeMapped);
				}
				
			}catch(Exception exception){
				LOGGER.error("exception occurred while processing cleanUpVolume in Create Datastore Task."+exception.getMessage());
			}
						
		}
	}

	/**
	 * This method will used to cleanup the volume,
	 * if any error occurred during provisioning datastore 
	 * after volume creation on Storage Array 
	 * @param dto 
	 * @param thread 
	 * @param isVolumeCreated 
	 * @param isVolumeMapped 
	 * @throws StorageServerException 
	 * 
	 */
	private void revertDatastoreCreationProcess(DatastoreDTO dto, String thread, boolean isVolumeCreated,
			boolean isVolumeMapped) throws StorageServerException {

		String methodName = "revertDatastoreCreationProcess";
		LOGGER.debug(methodName + " START");
				
		LOGGER.debug("[" + thread + "]");
		
		// Unmaps before deleting. The second argument is true for a reused volume, which matches
		// the isExistingVolume flag that was passed to mapVolume.
		if(isVolumeMapped){
			
			volumeService.unMapVolume(dto,!isVolumeCreated);
			
		}
		
		if(isVolumeCreated){
		
			// Deletes by datastore name, the name under which run created the volume, on the
			// controller IP that run resolved.
			VolumeDTO volumeDTO = new VolumeDTO();
			volumeDTO.setVolumeName(dto.getDatastoreName());
			volumeDTO.setControllerIP(dto.getStorageServerIP());
			
			volumeService.deleteVolume(volumeDTO);
			
		}
		
		LOGGER.debug(methodName + " END");

	}

}
