/*
 * Clones a datastore in the background and reports progress through a vCenter task. run first
 * checks that the new name is free both on the storage array and in vCenter. It then creates the
 * copy (a copied volume that it polls, or a snapshot), maps it, rescans HBAs on each host that
 * mounts the source datastore, resignatures the unresolved VMFS copy whose device path matches the
 * new volume's WWN, and renames the result. Each step is recorded in operations. On any exception,
 * the task is marked as an error and revertCloneDatastoreProcess undoes array work based on how
 * many steps were recorded. rescanHba must run before resignatureDataStore, because it sets hostID
 * and storagesystem.
 */
package dorbevo.vmware.datastoretasks;

import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.HostResignatureRescanResult;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import dorbevo.application.ApplicationConstants;
import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.TakeSnapshotDTO;
import dorbevo.dto.VolumeDTO;
import dorbevo.entity.StorageArray;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.AppContext;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.VMwareDataService;
import dorbevo.vmware.VMwareDatastoreDataService;
import dorbevo.vmware.VMwareServiceContent;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.exception.VCenterTaskManagerException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.service.VCenterApiService;
import dorbevo.vmware.task.service.VCenterTaskService;

public class CloneDatastoreTask implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(CloneDatastoreTask.class);

	private CloneSnapshotDTO cloneSnapshotDTO;
	private List<StorageArray> storageArrays;
	private SnapshotManagementService snapshotManagementService;
	private VolumeService volumeService;
	private VMwareDatastoreDataService datastoreDataService;
	private VMwareDataService vMwareDataService;

	/**
	 * Set by rescanHba to the last mounted host in its loop and that host's storage system.
	 * resignatureDataStore queries and resignatures against these values.
	 */
	private ManagedObjectReference storagesystem;
	private VCenterTaskService vCenterTaskService;
	private VCenterApiService vCenterApiService;

	private String hostID;
	/**
	 * Holds the completed steps in order. Its size alone decides what revertCloneDatastoreProcess
	 * cleans up.
	 */
	private List<String> operations = new ArrayList<>();

	/**
	 * Filled during run and reused by the revert, so the revert unmaps the same volume that was
	 * mapped.
	 */
	DatastoreDTO datastoreDTO = new DatastoreDTO();

	public CloneDatastoreTask(CloneSnapshotDTO cloneSnapshotDTO, List<StorageArray> storageArrays,
			SnapshotManagementService snapshotManagementService, VolumeService volumeService,
			VMwareDatastoreDataService datastoreDataService, VMwareDataService vMwareDataService,
			VCenterTaskService vCenterTaskService, VCenterApiService vCenterApiService) {
		this.cloneSnapshotDTO = cloneSnapshotDTO;
		this.storageArrays = storageArrays;
		this.snapshotManagementService = snapshotManagementService;
		this.volumeService = volumeService;
		this.datastoreDataService = datastoreDataService;
		this.vMwareDataService = vMwareDataService;
		this.vCenterTaskService = vCenterTaskService;
		this.vCenterApiService = vCenterApiService;
	}

	@Override
	public void run() {
		LOGGER.info("CloneDatastoreTask-------->");
		String taskKey = null;
		try {
			/* Creating a cloning task */
			ManagedObjectReference morDS = new ManagedObjectReference();
			morDS.setType("Datastore");
			morDS.setValue(cloneSnapshotDTO.getDatastoreID());

			// If createTask throws, taskKey is still null when the catch block reports the error.
			taskKey = vCenterTaskService.createTask(morDS, "STORAGE_CLONE_TASK");

			vCenterTaskService.setTaskStateToRunning(taskKey);
			vCenterTaskService.updateProgress(taskKey, 5);

			LOGGER.info("Getting the ControllerIP and volumeName for the Datastore");
			// The returned map is read by the keys "controllerIP" and "volumeName", which describe
			// the source datastore's volume on its array.
			Map<String, String> dsDetails = snapshotManagementService
					.getControllerIPandVolumeNameForDS(cloneSnapshotDTO.getDatastoreID(), storageArrays);

			String newDSName = cloneSnapshotDTO.getNewDatastoreName();
			String controllerIP = dsDetails.get("controllerIP");
			VolumeDTO dto = new VolumeDTO();
			dto.setControllerIP(controllerIP);
			dto.setVolumeName(newDSName);

			RootResponse rootResponse = volumeService.getVolumeDetailsForValidationRequest(dto);

			// Collects the "volume-name" property of each "volumes" object in the reply to a
			// lookup for the new name, taking only the first such property per object. The later
			// contains check is case-sensitive.
			Set<String> volumes = new HashSet<>();
			for (RootObject ro : rootResponse.getRootObjects()) {
				if (ro.getBasetype().equalsIgnoreCase("volumes")) {
					for (Property p : ro.getProperties()) {
						if (p.getName().equalsIgnoreCase("volume-name")) {
							volumes.add(p.getContent());
							break;
						}
					}
				}
			}

			if (volumes.contains(newDSName)) {
				LOGGER.error("Volume with name {} already exists", newDSName);
				throw new Exception("Volume name already exists on selected storage array.");
			}

			boolean dsAlreadyExists = false;
			// The second check parses the vCenter datastore list from its "value" array and
			// compares names ignoring case. For example, an existing "DS1" blocks a new "ds1",
			// which the array check above would not.
			String existingDataStores = vCenterApiService.getDatastores(AppContext.getVCenterIP());
			JSONObject datastoresJson = new JSONObject(existingDataStores);
			JSONArray array = datastoresJson.getJSONArray("value");
			JSONObject dsObject = null;
			for (int i = 0; i < array.length(); i++) {
				dsObject = array.getJSONObject(i);
				if (dsObject != null && dsObject.getString("name").equalsIgnoreCase(newDSName)) {
					dsAlreadyExists = true;
					break;
				}
			}

			if (dsAlreadyExists) {
				LOGGER.error("Datastore with name {} already exists", newDSName);
				throw new Exception("Datastore with same name already exists.");
			}

			vCenterTaskService.updateProgress(taskKey, 15);

			cloneSnapshotDTO.setControllerIP(dsDetails.get("controllerIP"));
			// The clone type chooses the copy method. "byCopyVolume" copies the volume and waits
			// for it. "bySnapshot" takes a snapshot. Any other value skips both and records
			// nothing in operations.
			if (cloneSnapshotDTO.getCloneType().equals("byCopyVolume")) {
				LOGGER.info("Copying Volume ");
				Response copyVolumeResponse = volumeService.copyVolume(cloneSnapshotDTO);
				if (copyVolumeResponse.getStatus().equals(Status.FAIL)) {
					throw new Exception(copyVolumeResponse.getReturnMessage());
				}

				// The step is recorded only after copyVolume does not report FAIL, so a failed
				// copy leaves nothing for the revert to delete.
				operations.add("CopyVolume");
				copyVolumeResponse = volumeService.showCopyVolume(cloneSnapshotDTO);
				// If the progress query itself does not succeed, the copy is not awaited and the
				// flow goes straight on to mapping.
				if (copyVolumeResponse.getStatus().equals(Status.SUCCESS)) {
					// Polls every 5 s with no attempt limit. It ends when the array reports exactly
					// "100%", and fails the clone on a progress that is not a percentage.
					while (!copyVolumeResponse.getReturnObject().equals("100%")) {
						Thread.sleep(5000);
						copyVolumeResponse = volumeService.showCopyVolume(cloneSnapshotDTO);
						LOGGER.info("Copying Volume Snapshot - {} as Volume - {} Progress - {}",
								cloneSnapshotDTO.getSnapshotName(), cloneSnapshotDTO.getNewDatastoreName(),
								copyVolumeResponse.getReturnObject());
						// For example, "45%" passes and polling continues, a fetched "100%" passes
						// and ends the loop, and "N/A" throws.
						if (!copyVolumeResponse.getReturnObject().toString().matches("\\d+%")) {
							throw new Exception("Copy volume progress not known: " + copyVolumeResponse.getReturnObject());
						}
					}
					LOGGER.info("Copying Volume Done");
				} else {
					LOGGER.info("Not Able to fetch the Copy volume progress on selected Array - {}",
							copyVolumeResponse.getReturnMessage());
				}
			} else if (cloneSnapshotDTO.getCloneType().equals("bySnapshot")) {
				LOGGER.info("Creating Snapshot ");
				TakeSnapshotDTO takeSnapshotDTO = new TakeSnapshotDTO();
				takeSnapshotDTO.setControllerIP(cloneSnapshotDTO.getControllerIP());
				takeSnapshotDTO.setSnapName(cloneSnapshotDTO.getNewDatastoreName());
				// Snapshots the volume named by getSnapshotName, naming the snapshot after the new
				// datastore. The result of takeSnapshot is not checked.
				takeSnapshotDTO.setVolumeName(cloneSnapshotDTO.getSnapshotName());
				snapshotManagementService.takeSnapshot(takeSnapshotDTO);
				operations.add("createSnapshot");
			}
			vCenterTaskService.updateProgress(taskKey, 40);
			// mapVolume reads this DTO: the source volume as the existing volume, the source
			// controller, and the new name as the datastore name.
			datastoreDTO.setProtocol(null);
			datastoreDTO.setExistingVolumeName(dsDetails.get("volumeName"));
			vCenterTaskService.updateProgress(taskKey, 45);
			datastoreDTO.setStorageServerIP(dsDetails.get("controllerIP"));
			datastoreDTO.setDatastoreName(cloneSnapshotDTO.getNewDatastoreName());

			vCenterTaskService.updateProgress(taskKey, 50);
			LOGGER.info("Mapping the Volumes to initiators");
			volumeService.mapVolume(datastoreDTO, false);
			vCenterTaskService.updateProgress(taskKey, 60);
			operations.add("MapVolume");
			LOGGER.info("Rescan HBA");
			// The rescan has to happen after mapping, so that hosts can see the new volume before
			// resignatureDataStore looks for it as an unresolved VMFS volume.
			rescanHba();
			vCenterTaskService.updateProgress(taskKey, 70);
			LOGGER.info("Resignaturing DataStore");
			ManagedObjectReference newDatastoreMOR = resignatureDataStore();
			operations.add("ResignatureDataStore");
			vCenterTaskService.updateProgress(taskKey, 90);
			LOGGER.info("Renaming the Cloned DataStore");
			// The rename adds no operations entry. A failure here, with a recognised clone type,
			// leaves three entries, which the revert does not act on.
			renameDataStore(newDatastoreMOR);
			vCenterTaskService.setTaskStateToSuccess(taskKey);
		} catch (Exception e) {
			// Any failure marks the task as an error with FAILED_TO_CLONE_VOLUME and the
			// exception's message, then attempts the revert. Exceptions from either of these are
			// logged, so none escapes run.
			LOGGER.error("Exception occurred while cloning the datastore:: {}", e.getMessage());
			try {
				vCenterTaskService.setTaskStateToError(taskKey,
						VCPStatusAndErrorCodes.FAILED_TO_CLONE_VOLUME.getStatusOrErrorCode(), e.getMessage());
			} catch (VCenterTaskManagerException ex) {
				LOGGER.error("Exception occurred while cloning the datastore:: {}", e.getMessage());
			}

			try {
				revertCloneDatastoreProcess();
			} catch (Exception exception) {

				LOGGER.error("exception occurred while processing cleanUpVolume in Clone Datastore Task."
						+ exception.getMessage());
			}
		}
	}

	private void rescanHba() throws VCenterPropertyFetchException, HostConfigFaultFaultMsg, NotFoundFaultMsg,
			RuntimeFaultFaultMsg, VCenterServiceContentException, VCenterSecurityException {
		LOGGER.info("In rescanHba()-------->");
		// Rescans every host that mounts the source datastore. hostID and storagesystem end up
		// holding the last host in the list, and stay unset if the list is empty.
		DatastoreVMware datastoreVMware = datastoreDataService
				.getDatastoreMangedObjectInfo(cloneSnapshotDTO.getDatastoreID());
		ArrayOfDatastoreHostMount arrayOfDatastoreHostMount = datastoreVMware.getArrayOfDatastoreHostMount();
		List<DatastoreHostMount> datastoreHostMountList = arrayOfDatastoreHostMount.getDatastoreHostMount();
		for (DatastoreHostMount datastoreHostMount : datastoreHostMountList) {
			hostID = datastoreHostMount.getKey().getValue();

			storagesystem = vMwareDataService.getStorageSystemForHost(hostID);

			VMwareServiceContent.getInstance().getVimPort().rescanAllHba(storagesystem);
		}
		LOGGER.info("Successfully Rescaned the HBA");
	}

	private ManagedObjectReference resignatureDataStore() throws Exception {
		LOGGER.info("In resignatureDataStore()---->");

		// Uses the hostID left by rescanHba, which is the last mounted host it visited.
		ManagedObjectReference datastoresystem = vMwareDataService.getHostDatastoreSystemForHost(hostID);

		List<HostUnresolvedVmfsVolume> unresolvedVolumeList = null;
		String extentDevicePath = null;
		// Up to 3 tries with a 20 s wait before each, so about 60 s at most. If nothing matches,
		// the clone fails.
		int attemptsToCheckExtentDevicePath = 3;
		while (attemptsToCheckExtentDevicePath != 0) {
			Thread.sleep(ApplicationConstants.VCENTER_TASK_SLEEP_TIME_IN_MILLIS); // Wait for 20 sec.

			unresolvedVolumeList = VMwareServiceContent.getInstance().getVimPort()
					.queryUnresolvedVmfsVolume(storagesystem);

			for (int i = 0; i < unresolvedVolumeList.size(); i++) {
				HostUnresolvedVmfsVolume unresolvedVolume = unresolvedVolumeList.get(i);
				// Only the first extent of each unresolved volume is checked. The part of its
				// device path before the first ':' must end with the lowercased WWN. For example,
				// the path "naa.600abc:1" gives "naa.600abc", which matches the WWN "600ABC" after
				// lowercasing.
				HostUnresolvedVmfsExtent hostUnresolvedVmfsExtent = unresolvedVolume.getExtent().get(0);
				String[] splitExtentDevicePath = hostUnresolvedVmfsExtent.getDevicePath().split(":");
				String volumeWWN = null;
				// The WWN is fetched from the array again for every unresolved volume and
				// lowercased to match the device path. If it is empty, volumeWWN stays null and
				// nothing matches in this attempt.
				if (!StringUtils.isEmpty(getVolumeWWN())) {
					volumeWWN = getVolumeWWN().toLowerCase(Locale.ENGLISH);
				}
				if (volumeWWN != null && splitExtentDevicePath[0].endsWith(volumeWWN)) {
					extentDevicePath = hostUnresolvedVmfsExtent.getDevicePath();
					break;
				}
			}

			if (extentDevicePath != null) {
				break;
			} else {
				attemptsToCheckExtentDevicePath--;
			}
		}

		if (extentDevicePath == null) {
			throw new Exception("No unresolved VMFS volume found for the cloned volume.");
		}
		HostUnresolvedVmfsResignatureSpec resignatureSpec = new HostUnresolvedVmfsResignatureSpec();
		// Resignatures just the matched extent path as one vCenter task on the host's datastore
		// system. The wait blocks until that task ends, and the result's
		// HostResignatureRescanResult holds the new datastore's reference, which is passed to
		// renameDataStore.
		resignatureSpec.getExtentDevicePath().add(extentDevicePath);
		ManagedObjectReference taskResult = VMwareServiceContent.getInstance().getVimPort()
				.resignatureUnresolvedVmfsVolumeTask(datastoresystem, resignatureSpec);

		TaskInfo taskinfo = vMwareDataService.waitForTaskToCompleteAndReturnTaskInfo(taskResult);
		HostResignatureRescanResult result = (HostResignatureRescanResult) taskinfo.getResult();
		ManagedObjectReference newDSMOr = result.getResult();

		LOGGER.info("Successfully Resignatured the Datastore");
		return newDSMOr;
	}

	private void renameDataStore(ManagedObjectReference datastoreMOR) throws Exception {
		LOGGER.info("In renameDataStore()------->");
		VMwareServiceContent.getInstance().getVimPort().renameDatastore(datastoreMOR,
				cloneSnapshotDTO.getNewDatastoreName());
		LOGGER.info("Successfully Renamed the Datastore");
	}

	private String getVolumeWWN() throws StorageServerException {

		// Looks up the volume named after the new datastore on the source controller. It returns
		// the last "wwn" property found across all "volumes" objects, or "" if none is found.
		// resignatureDataStore calls it twice for each unresolved volume it checks.
		String volumeWWN = "";
		VolumeDTO volumeDTO = new VolumeDTO();
		volumeDTO.setVolumeName(cloneSnapshotDTO.getNewDatastoreName());
		volumeDTO.setControllerIP(cloneSnapshotDTO.getControllerIP());

		RootResponse rootResponse = volumeService.getVolumeDetails(volumeDTO);

		for (RootObject ro : rootResponse.getRootObjects()) {
			if (ro.getBasetype().equalsIgnoreCase("volumes")) {
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase("wwn")) {
						volumeWWN = p.getContent();
					}
				}
			}
		}
		return volumeWWN;
	}

	private void revertCloneDatastoreProcess() throws StorageServerException {
		LOGGER.info("In revertCloneDatastoreProcess()-------->");
		// Worked cases for byCopyVolume: a failure in rescanHba leaves [CopyVolume, MapVolume],
		// size 2, so the volume is unmapped and the volume named after the new datastore is
		// deleted. A failure in mapVolume leaves [CopyVolume], size 1, so only that delete runs. A
		// size of 0 or 3 does nothing.
		if (operations.size() == Integer.valueOf(2)) {
			volumeService.unMapVolume(datastoreDTO, false);
			VolumeDTO dto = new VolumeDTO();
			dto.setVolumeName(cloneSnapshotDTO.getNewDatastoreName());
			dto.setControllerIP(cloneSnapshotDTO.getControllerIP());
			volumeService.deleteVolume(dto);
	
		} else if (operations.size() == Integer.valueOf(1)) {
			VolumeDTO dto = new VolumeDTO();
			dto.setVolumeName(cloneSnapshotDTO.getNewDatastoreName());
			dto.setControllerIP(cloneSnapshotDTO.getControllerIP());
			volumeService.deleteVolume(dto);
	
	
		}
		LOGGER.info("Sucessfully Done the Clean up");
	}
}
