/*
 * Runs volume and host-mapping operations on a storage array. Each operation builds a
 * RequestParameter list, either by hand or through RequestBuilder, sends it to a controller IP
 * through RestClientService, and reads the reply as a RootResponse tree of RootObjects with
 * name/content Properties. To map a volume, the code first resolves initiator ids from the vCenter
 * host details in a DatastoreDTO: all of a protocol's ids, only those the array reports as
 * discovered, or those already mapped read-write to an existing volume. It then picks the lowest
 * free LUN from a show-maps query. Initiator lists pass between methods as comma-terminated
 * strings, and the last comma is cut off before sending. Bulk deletion and the full volume listing
 * fan work out to thread pools, and validation runs name, duplicate and size checks in that order.
 */
package dorbevo.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import dorbevo.application.ApplicationConstants;
import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.ExpandVolumeDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.VolumeDTO;
import dorbevo.entity.StorageArray;
import dorbevo.factory.RequestBuilder;
import dorbevo.factory.StorageArrayFactory;
import dorbevo.model.InitiatorProtocol;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.RestClientService;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.StorageArrayService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.StorageServerException;

/**
 * This class contains the service methods for volume.
 */
@Service
@Transactional
public class VolumeServiceImpl implements VolumeService {

	private static final Logger LOGGER = LoggerFactory.getLogger(VolumeServiceImpl.class);

	/**
	 * Request and reply keywords shared by the map and unmap request builders and by the mapping
	 * and reply parsers below.
	 */
	private static final String VOLUME = "volume";
	private static final String ACCESS = "access";
	private static final String READ_WRITE = "read-write";
	private static final String RESPONSE = "response";
	@Autowired
	@Lazy
	RequestBuilder requestBuilder;
	@Autowired
	RestClientService restClientService;
	@Autowired
	StorageArrayService storageArrayService;
	@Autowired
	StorageArrayFactory storageArrayFactory;
	@Autowired
	SnapshotManagementService snapshotManagementService;

	/**
	 * Returns the very set that is passed to createHost, so any id whose creation reports FAIL has
	 * already been removed from it when the caller receives it.
	 */
	@Override
	public Set<String> searchAddHostInitiatorsToStorage(DatastoreDTO dto) throws StorageServerException {
		// Get all the initiators available for this storage controller.
		// Loop the host's ISCSI adapter iqns, FC adapter WWNs or SAS WWNs (depending on
		// the selected storage protocol) and for each of the initiators check if it is
		// present in the list of initiators available for the controller; if not, it is
		// collected.
		// At the end of the loop the set contains the new initiators which then get added
		// to the storage controller to be used for mapping the datastore/volume
		Set<String> existingInitiators = getStorageHostsInitiators(dto.getStorageServerIP());
		// Compared with equals, so the value must match the enum constant names exactly; anything
		// other than FC or SAS, including a differently cased "fc", falls through to the iSCSI
		// branch.
		String protocol = dto.getInitiatorProtocol();

		// Use set to eliminate the duplicate hostnames in case it is used at multiple
		// hosts in different cluster
		Set<String> newIntiatorsToAdd = new HashSet<>();

		for (VCenterHostDetailsBO vchdbo : dto.getHosts()) {

			// get the Host IQNs/FC WWNs
			if (protocol.equals(InitiatorProtocol.FC.name())) {

				for (String initiator : vchdbo.getHostFCAdapterWWNs()) {
					// Array ids come back upper-cased from getStorageHostsInitiators, so
					// upper-casing here makes the check ignore case; e.g. host id "abc" matches
					// array id "ABC". The set still keeps the host's own casing.
					if (!existingInitiators.contains(initiator.toUpperCase(Locale.ENGLISH))) {
						newIntiatorsToAdd.add(initiator);
					}
				}
			} else if (protocol.equals(InitiatorProtocol.SAS.name())) {

				for (String initiator : vchdbo.getHostSerialAttachedWWNs()) {

					if (!existingInitiators.contains(initiator.toUpperCase(Locale.ENGLISH))) {
						newIntiatorsToAdd.add(initiator);
					}
				}
			} else {

				for (String initiator : vchdbo.getHostISCSIAdapterIQNs()) {
					if (!existingInitiators.contains(initiator.toUpperCase(Locale.ENGLISH))) {
						newIntiatorsToAdd.add(initiator);
					}
				}
			}
		}

		// To add/create host storage controller
		createHost(newIntiatorsToAdd, dto.getStorageServerIP());

		// Holds only initiators the array did not already know; an empty set means createHost sent
		// no requests.
		return newIntiatorsToAdd;
	}

	/**
	 * The request body comes from RequestBuilder; getResponse sets the status and the array's
	 * response text, and that text is then replaced by a message key whatever status was set.
	 */
	@Override
	public Response createVolume(VolumeDTO dto) throws StorageServerException {

		// Create Volume
		LOGGER.info("Creating volume");
		RootResponse rootResponse = restClientService.sendRequest(dto.getControllerIP(), String.class,
				RootResponse.class, requestBuilder.createVolumeRequest(dto));

		Response response = getResponse(rootResponse);
		response.setReturnMessage("volume.created.successfully");
		return response;
	}

	@Override
	public Response deleteVolume(VolumeDTO dto) throws StorageServerException {
		LOGGER.info("Deleting volume");
		RootResponse rootResponse = restClientService.sendRequest(dto.getControllerIP(), String.class,
				RootResponse.class, requestBuilder.deleteVolumeRequest(dto.getVolumeName()));
		Response response = getResponse(rootResponse);
		response.setReturnMessage("volume.deleted.successfully");
		return response;
	}

	/**
	 * To delete Multiple volumes from selected Storage Array.
	 * 
	 * @param volumeList
	 * @param controllerIP
	 * @return response
	 * @throws StorageServerException
	 */
	@Override
	public Response deleteMultipleVolumes(List<String> volumeList, String controllerIP) throws StorageServerException {
		LOGGER.info("START --> Deleting Multiple volumes");
		Response response = new Response();

		// At most ten deletions run at once; a longer list waits in the pool's queue.
		ExecutorService executorService = Executors.newFixedThreadPool(10);
		// Futures are stored in submission order, so index i below matches volumeList.get(i).
		List<Future<DeleteVolumeTask>> volumeDetails = new ArrayList<>();
		List<String> volumesNotDeleted = new ArrayList<>();

		for (String volumeName : volumeList) {

			// The task catches StorageServerException itself and records FAIL, so a rejected
			// delete shows up as a task status rather than as an ExecutionException.
			Callable<DeleteVolumeTask> task = () -> deleteVolumeTask(controllerIP, volumeName);
			volumeDetails.add(executorService.submit(task));

		}
		// Submitted tasks still run; the pool threads end once they are done
		executorService.shutdown();

		try {

			// get() blocks on each future in list order; e.g. for [a, b, c] with only b failing,
			// volumesNotDeleted becomes [b].
			for (int i = 0; i < volumeDetails.size(); i++) {
				DeleteVolumeTask deleteVolumeTask = volumeDetails.get(i).get();
				if (deleteVolumeTask.status == DeleteVolumeTask.DeleteTaskStatus.FAIL) {
					volumesNotDeleted.add(volumeList.get(i));
				}
			}

			// An empty input list also lands here, giving SUCCESS without any request being sent.
			if (volumesNotDeleted.isEmpty()) {
				response.setStatus(Status.SUCCESS);
				response.setReturnMessage("volume.deleted.successfully");
			} else {
				String volumes = volumesNotDeleted.stream().collect(Collectors.joining(","));
				response.setStatus(Status.FAIL);
				// Partial failure: with [a, b, c] and b failing the message reads "b volume(s) was
				// not found. Rest deleted successfully"; if every volume failed a fixed message is
				// used. Status is FAIL in both cases.
				if (volumesNotDeleted.size() != volumeList.size()) {
					response.setReturnMessage(volumes + " volume(s) was not found. Rest deleted successfully");
				} else {
					response.setReturnMessage("Selected volume(s) was not found");
				}
			}
		} catch (InterruptedException | ExecutionException ex) {
			// Reached only when waiting is interrupted or a task throws something other than
			// StorageServerException; the cause's message, when there is one, becomes the return
			// message.
			LOGGER.error("ERROR --> Deleting volume(s) for storage arrray - {} - Thread - {}", controllerIP,
					Thread.currentThread().getName());
			LOGGER.error(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			response.setStatus(Status.FAIL);
			response.setReturnMessage(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			// Restoring the flag lets code further up the stack still see the interruption.
			if (ex instanceof InterruptedException) {
				// Set interrupt flag
				Thread.currentThread().interrupt();
			}
		}

		LOGGER.info("END --> Deleting Multiple volumes");
		return response;
	}

	/**
	 * Per-volume outcome carried from a pool thread back to deleteMultipleVolumes, which branches
	 * on its status.
	 */
	private static class DeleteVolumeTask {
		private RootResponse rootResponse;
		private DeleteVolumeTask.DeleteTaskStatus status;
		private String errorMessage;

		private enum DeleteTaskStatus {
			SUCCESS, FAIL;
		}
	}

	/**
	 * Deletes a single volume and records the outcome.
	 * 
	 * @param controllerIP
	 * @param volumeName
	 * @return
	 */
	private DeleteVolumeTask deleteVolumeTask(String controllerIP, String volumeName) {
		// Returns a result object instead of throwing, so one failing volume does not stop the
		// others; unchecked exceptions are not caught here and reach the caller through Future.get
		// as ExecutionException.
		DeleteVolumeTask deleteVolTask = new DeleteVolumeTask();
		try {
			deleteVolTask.rootResponse = restClientService.sendRequest(controllerIP, String.class, RootResponse.class,
					requestBuilder.deleteVolumeRequest(volumeName));
			deleteVolTask.status = DeleteVolumeTask.DeleteTaskStatus.SUCCESS;

		} catch (StorageServerException ex) {
			LOGGER.error(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			deleteVolTask.status = DeleteVolumeTask.DeleteTaskStatus.FAIL;
			deleteVolTask.errorMessage = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
		}
		return deleteVolTask;
	}

	/**
	 * synchronized on this bean, so for this overload the LUN lookup and the map request of one
	 * call finish before another call's lookup starts, and two concurrent calls cannot read the
	 * same free LUN.
	 */
	@Override
	public synchronized Response mapVolume(DatastoreDTO dto, boolean isCreateDSWithExistingVolume)
			throws StorageServerException {
		// get all the host initiators
		LOGGER.info("Mapping volume - {} to the host initiators", dto.getDatastoreName());
		String initiators;
		String controllerIp = dto.getStorageServerIP();
		// With the existing-volume flag the named existing volume is mapped; otherwise the volume
		// carries the datastore's name.
		String volumeName = isCreateDSWithExistingVolume ? dto.getExistingVolumeName() : dto.getDatastoreName();

		List<VCenterHostDetailsBO> hostDetailsBOs = dto.getHosts();
		String protocol = dto.getInitiatorProtocol();

		// Initiators come from the hosts when the flag is set or no existing volume name is given;
		// only an existing name without the flag copies the initiators currently mapped read-write
		// to that volume.
		if (isCreateDSWithExistingVolume || dto.getExistingVolumeName() == null
				|| dto.getExistingVolumeName().isEmpty()) {
			// For SAS and FC only ids the array reports as discovered with a matching bus type are
			// used; any other protocol maps every iSCSI IQN of the hosts. This check ignores case,
			// unlike getInitiators.
			if (protocol.equalsIgnoreCase(InitiatorProtocol.SAS.name())
					|| protocol.equalsIgnoreCase(InitiatorProtocol.FC.name())) {
				initiators = getInitiatorsForVolumeMapping(dto);
			} else {
				initiators = getInitiators(protocol, hostDetailsBOs);
			}
		} else {
			initiators = getInitiatorsForVolume(dto.getExistingVolumeName(), controllerIp);
		}

		// get the nextLUN for the host initiators
		Long lun = getNextLun(controllerIp, protocol);

		// create the request and call to set the host iqn and map to the selected
		// datastore
		List<RequestParameter> parameters = new ArrayList<>();

		// Parameters are added in this order: the map command pair, the initiators, access, lun,
		// and finally the volume name as a value with no name.
		RequestParameter parameter = new RequestParameter();
		parameter.setName("map");
		parameter.setValue(VOLUME);
		parameters.add(parameter);

		parameter = new RequestParameter();
		parameter.setName("initiator");
		// Drops the trailing comma the initiator builders add after every id; e.g. "iqnA,iqnB,"
		// becomes "iqnA,iqnB". For an empty string lastIndexOf gives -1 and substring(0, -1)
		// throws StringIndexOutOfBoundsException, so at least one initiator is required.
		parameter.setValue(initiators.substring(0, initiators.lastIndexOf(",")));

		parameters.add(parameter);

		parameter = new RequestParameter();
		parameter.setName(ACCESS);
		parameter.setValue(READ_WRITE);
		parameters.add(parameter);

		parameter = new RequestParameter();
		parameter.setName("lun");
		parameter.setValue(Long.toString(lun));
		parameters.add(parameter);

		parameter = new RequestParameter();
		parameter.setValue(volumeName);
		parameters.add(parameter);

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);

		// Status becomes SUCCESS only when the reply has a first root object; see getResponse.
		return getResponse(rootResponse);
	}

	/**
	 * To Un-Map volumes from the selected hosts/clusters.
	 */
	@Override
	public Response unMapVolume(DatastoreDTO dto, boolean isCreateDSExistingVolume) throws StorageServerException {
		// get all the host initiators
		LOGGER.info("Un-Mapping volume - {} from host initiators", dto.getDatastoreName());
		String initiators;
		// To un map single volume
		String controllerIp = dto.getStorageServerIP();
		String volumeName = isCreateDSExistingVolume ? dto.getExistingVolumeName() : dto.getDatastoreName();

		// Mirrors mapVolume's choice: only an existing volume name without the flag copies that
		// volume's read-write mappings. Unlike mapVolume, the host path does not filter by
		// discovery, so every id of the protocol is unmapped.
		List<VCenterHostDetailsBO> hostDetailsBOs = dto.getHosts();

		// To check whether UnMapping request is being sent from CreateDS for ExistingVolume or not.

		if (!(isCreateDSExistingVolume || dto.getExistingVolumeName() == null
				|| dto.getExistingVolumeName().isEmpty())) {
			initiators = getInitiatorsForVolume(dto.getExistingVolumeName(), controllerIp);
		} else {

			// To get list of Initiators
			String protocol = dto.getInitiatorProtocol();
			// Every host id of the protocol, each followed by a comma, which buildUnmapRequest
			// strips.
			initiators = getInitiators(protocol, hostDetailsBOs);
		}

		List<RequestParameter> parameters = buildUnmapRequest(volumeName, initiators);

		// creating the request and making a call to unMap volume from hosts

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);

		return getResponse(rootResponse);
	}

	/**
	 * To Un-Map volumes from the selected initiators from selected Storage Array.
	 */
	@Override
	public Response unMapVolume(String controllerIp, String volumeName, String initiators)
			throws StorageServerException {
		// The caller supplies initiators as a comma-terminated string, the same form
		// getInitiatorsForVolume returns.
		LOGGER.info("Un-Mapping volume - {} from the host initiators", volumeName);

		List<RequestParameter> parameters = buildUnmapRequest(volumeName, initiators);

		// creating the request and making a call to unMap volume from initiators

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);

		return getResponse(rootResponse);
	}

	/**
	 * Creating the request to unMap volume from hosts
	 * 
	 * @param volumeName
	 * @param initiators
	 * @return
	 */
	private List<RequestParameter> buildUnmapRequest(String volumeName, String initiators) {
		// Builds, in this order, the unmap command pair, the initiator list without its trailing
		// comma, and the volume name as an unnamed value; the empty-initiator rule from mapVolume
		// applies here too.
		List<RequestParameter> parameters = new ArrayList<>();

		RequestParameter parameter = new RequestParameter();
		parameter.setName("unmap");
		parameter.setValue(VOLUME);

		parameters.add(parameter);

		parameter = new RequestParameter();
		parameter.setName("initiator");
		parameter.setValue(initiators.substring(0, initiators.lastIndexOf(",")));

		parameters.add(parameter);

		parameter = new RequestParameter();
		parameter.setValue(volumeName);
		parameters.add(parameter);
		return parameters;
	}

	/**
	 * Flattens the first root object's properties into a name-to-content map, so for a repeated
	 * name the later value wins, and returns its response text with SUCCESS. When rootObjects is
	 * null, status and message stay as new Response() left them. No response code is inspected.
	 */
	private Response getResponse(RootResponse rootResponse) {
		Response response = new Response();

		if (rootResponse.getRootObjects() != null && rootResponse.getRootObjects().get(0) != null) {
			Map<String, String> map = new HashMap<>();

			for (Property property : rootResponse.getRootObjects().get(0).getProperties()) {
				map.put(property.getName(), property.getContent());
			}

			response.setReturnMessage(map.get(RESPONSE));
			response.setStatus(Status.SUCCESS);
		}
		return response;

	}

	/**
	 * Flattens properties the same way as getResponse, but takes the status from
	 * response-type-numeric: exactly "1" gives FAIL and any other value gives SUCCESS, e.g. "0".
	 * The property must be present, because its content is dereferenced.
	 */
	private Response getResponseForCopyVolumeRequest(RootResponse responseForRequest) {
		Response response = new Response();

		if (responseForRequest.getRootObjects() != null && responseForRequest.getRootObjects().get(0) != null) {
			Map<String, String> map = new HashMap<>();

			for (Property property : responseForRequest.getRootObjects().get(0).getProperties()) {
				map.put(property.getName(), property.getContent());
			}

			// Set return messge
			response.setReturnMessage(map.get(RESPONSE));

			// Set status of the response
			if (!(map.get("response-type-numeric").equalsIgnoreCase("1"))) {
				response.setStatus(Status.SUCCESS);
			} else {
				response.setStatus(Status.FAIL);
			}
		}

		return response;

	}

	/**
	 * Collects every lun value from the children of all volume-view objects in a "show maps all"
	 * reply and returns the smallest number from 1 upward that none of them uses.
	 */
	private long getNextLun(String controllerIp, String protocol) throws StorageServerException {
		LOGGER.info("Get next available LUN number");

		List<RequestParameter> parameters = new ArrayList<>();

		RequestParameter parameter = new RequestParameter();
		parameter.setName("show");
		parameter.setValue("maps");
		parameters.add(parameter);

		parameters.add(new RequestParameter(null, "all"));

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);

		// TreeSet sorts the ids and removes duplicates, which the gap search below relies on.
		TreeSet<Long> lunIds = new TreeSet<>();
		for (RootObject ro : rootResponse.getRootObjects()) {
			if (ro.getBasetype().equalsIgnoreCase("volume-view")) {
				for (RootObject r : ro.getRootObjects()) {
					for (Property p : r.getProperties()) {
						if (p.getName().equalsIgnoreCase("lun") && p.getContent() != null
								&& (!p.getContent().isEmpty() || !p.getContent().equals(""))) {
							// Non-numeric content makes Long.parseLong throw
							// NumberFormatException.
							lunIds.add(Long.parseLong(p.getContent()));
						}
					}
				}
			}
		}
		// get the lowest lun id not used in the list of lun ids assigned to datastores;
		long freeLun = 1;
		// Walks the sorted ids: an id equal to the candidate moves the candidate up, and a larger
		// id means a gap. E.g. {1, 2, 4} goes 1→2→3, then 4 > 3 stops at 3; {2, 3} stops at once
		// with 1; ids below 1, such as 0, match neither branch and are skipped.
		for (Long l : lunIds) {
			long lun = l;
			if (lun == freeLun) {
				freeLun++;
			} else if (lun > freeLun) {
				break;
			}
		}

		// Number of Luns available to Create Hosts depends on the Protocol.

		if (freeLun > ApplicationConstants.MAX_LUN_ISCSI && protocol.equals(InitiatorProtocol.iSCSI.name())) {
			String errorMsg = "No LUN number within the rage (1 to 255) is avaiable for iSCSI Mapping. Got free LUN number: "
					+ freeLun;
			throw new StorageServerException(errorMsg, "");
		} else if (freeLun > ApplicationConstants.MAX_LUN_FC_SAS) {
			String errorMsg = "Not able to create volume mapping.LUN number has reached the maximum Limit 1023. Got free LUN number: "
					+ freeLun;
			throw new StorageServerException(errorMsg, "");
		}

		LOGGER.info("Next available LUN number: " + freeLun);
		return freeLun;
	}

	/**
	 * Uses the same "show maps all" query as getNextLun but keeps the volumes that have no lun in
	 * any mapping; a null reply or null root list yields an empty set rather than an error.
	 */
	@Override
	public Set<String> getNonMappedVolumes(String controllerIp) throws StorageServerException {
		LOGGER.info("Get All Non-Mapped Volumes");

		List<RequestParameter> parameters = new ArrayList<>();

		RequestParameter parameter = new RequestParameter();
		parameter.setName("show");
		parameter.setValue("maps");
		parameters.add(parameter);

		parameters.add(new RequestParameter(null, "all"));

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);

		Set<String> volumes = new HashSet<>();

		if (rootResponse != null && rootResponse.getRootObjects() != null) {
			volumes = getNonMappedVolumesResponse(rootResponse);
		}

		if (volumes.isEmpty()) {
			LOGGER.info("No non-mappped volumes found on the Storage Array- {}", controllerIp);
		}

		return volumes;
	}

	/**
	 * A volume-view counts as mapped once any child carries a non-empty lun property. The name
	 * comes from the view's first volume-name property, and views without a non-empty name are
	 * ignored.
	 */
	private Set<String> getNonMappedVolumesResponse(RootResponse rootResponse) {
		LOGGER.info("START -> getNonMappedVolumesResponse()");

		Set<String> volumes = new HashSet<>();
		for (RootObject ro : rootResponse.getRootObjects()) {
			if (ro.getBasetype().equalsIgnoreCase("volume-view")) {

				String volumeName = "";
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase("volume-name")) {
						volumeName = p.getContent();
						break;
					}
				}

				if (!volumeName.isEmpty()) {
					boolean isVolumeMapped = false;

					for (RootObject r : ro.getRootObjects()) {
						for (Property p : r.getProperties()) {
							if (p.getName().equalsIgnoreCase("lun") && p.getContent() != null
									&& !p.getContent().isEmpty() && !p.getContent().equals("")) {
								isVolumeMapped = true;
								break;
							}
						}
						// Both breaks stop at the first lun found, because one mapping is enough
						// to count the volume as mapped.
						if (isVolumeMapped) {
							break;
						}
					}

					if (!isVolumeMapped) {
						volumes.add(volumeName);
					}
				}
			}
		}

		LOGGER.info("END -> getNonMappedVolumesResponse()");

		return volumes;
	}

	/**
	 * Returns the id of each initiator object upper-cased with Locale.ENGLISH, so the result does
	 * not depend on the default locale; under a Turkish locale, for instance, "i" would otherwise
	 * upper-case to a dotted capital.
	 */
	private Set<String> getStorageHostsInitiators(String controllerIp) throws StorageServerException {
		Set<String> hosts = new HashSet<>();
		LOGGER.info("Get all the hosts available for storage controller");
		List<RequestParameter> parameters = new ArrayList<>();

		RequestParameter parameter = new RequestParameter();
		parameter.setName("show");
		parameter.setValue("initiators");
		parameters.add(parameter);

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);

		// Parse the response and return the list of names
		for (RootObject ro : rootResponse.getRootObjects()) {

			if (ro.getBasetype().equalsIgnoreCase("initiator")) {
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase("id")) {
						hosts.add(p.getContent().toUpperCase(Locale.ENGLISH));
					}
				}
			}
		}
		return hosts;
	}

	/**
	 * Concatenates every id of the chosen protocol across all hosts, each followed by a comma and
	 * without removing duplicates; e.g. two hosts with one IQN each give "iqnA,iqnB,". Callers cut
	 * off the final comma before sending.
	 */
	private String getInitiators(String protocol, List<VCenterHostDetailsBO> hostDetailsBOs) {
		LOGGER.info("Get initiators for storage array");

		StringBuilder initiators = new StringBuilder();

		// get all the host initiators
		for (VCenterHostDetailsBO vchdbo : hostDetailsBOs) {

			// get the Host IQNs/FC WWNs
			if (protocol.equals(InitiatorProtocol.FC.name())) {

				for (String initiator : vchdbo.getHostFCAdapterWWNs()) {
					initiators.append(initiator).append(",");
				}
			} else if (protocol.equals(InitiatorProtocol.SAS.name())) {
				for (String initiator : vchdbo.getHostSerialAttachedWWNs()) {
					initiators.append(initiator).append(",");
				}
			}

			else {

				for (String initiator : vchdbo.getHostISCSIAdapterIQNs()) {
					initiators.append(initiator).append(",");
				}
			}
		}
		return initiators.toString();
	}

	private void createHost(Set<String> newInitiatorsToAdd, String controllerIp) throws StorageServerException {
		// create each initiator on the selected storage controller, with a nickname
		// derived from its id

		for (String initiator : newInitiatorsToAdd) {
			// Each initiator gets its own set-initiator request, so n new ids mean n round trips
			// to the controller.
			List<RequestParameter> parameters = new ArrayList<>();

			RequestParameter parameter = new RequestParameter();
			parameter.setName("set");
			parameter.setValue("initiator");
			parameters.add(parameter);

			parameter = new RequestParameter();
			parameter.setName("id");
			parameter.setValue(initiator);
			parameters.add(parameter);

			parameter = new RequestParameter();
			parameter.setName("nickname");
			// Removes double quotes, commas, periods and "<" before truncation; e.g. a cleaned id
			// of 40 characters keeps characters 8 through 39.
			String nickName = initiator.replaceAll("[\",.<]", "");
			// nickname keeps at most the last 32 characters
			nickName = nickName.length() > 32 ? nickName.substring(nickName.length() - 32, nickName.length())
					: nickName;
			parameter.setValue(nickName);
			parameters.add(parameter);

			RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
					parameters);

			// Only a FAIL status counts as failure; the id is then removed from the set so the
			// caller's set lists only initiators that were not rejected.
			Response response = getResponse(rootResponse);
			if (response.getStatus().equals(Status.FAIL)) {
				newInitiatorsToAdd.remove(initiator);
				LOGGER.error("Error While creating initiator {}", response.getReturnMessage());
			}
		}
	}

	/**
	 * Sends the same show-volumes request as getVolumeDetails, but reduces the reply to a Response
	 * through getResponse.
	 */
	@Override
	public Response getVolumesFromStorage(VolumeDTO volumeDTO) throws StorageServerException {
		RootResponse rootResponse = restClientService.sendRequest(volumeDTO.getControllerIP(), String.class,
				RootResponse.class, requestBuilder.showVolumesRequest(volumeDTO));

		return getResponse(rootResponse);
	}

	/**
	 * Returns the raw reply tree for callers that read the volume properties themselves.
	 */
	@Override
	public RootResponse getVolumeDetails(VolumeDTO volumeDTO) throws StorageServerException {
		return restClientService.sendRequest(volumeDTO.getControllerIP(), String.class,
				RootResponse.class, requestBuilder.showVolumesRequest(volumeDTO));
	}

	/**
	 * Same request as getVolumeDetails, sent through sendRequestWithBypassingStorageError instead
	 * of sendRequest.
	 */
	@Override
	public RootResponse getVolumeDetailsForValidationRequest(VolumeDTO volumeDTO) throws StorageServerException {
		return restClientService.sendRequestWithBypassingStorageError(volumeDTO.getControllerIP(),
				String.class, RootResponse.class, requestBuilder.showVolumesRequest(volumeDTO));
	}

	/**
	 * Status follows response-type-numeric as read by getResponseForCopyVolumeRequest, not the
	 * presence of a reply alone.
	 */
	@Override
	public Response copyVolume(CloneSnapshotDTO cloneSnapshotDTO) throws StorageServerException {
		RootResponse rootResponse = restClientService.sendRequest(cloneSnapshotDTO.getControllerIP(), String.class,
				RootResponse.class, requestBuilder.copyVolume(cloneSnapshotDTO));

		return getResponseForCopyVolumeRequest(rootResponse);
	}

	/**
	 * Scans a copy-volumes reply for the entry whose source-volume equals the snapshot name,
	 * ignoring case, and returns its progress as the return object.
	 */
	@Override
	public Response showCopyVolume(CloneSnapshotDTO cloneSnapshotDTO) throws StorageServerException {

		RootResponse rootResponse = restClientService.sendRequest(cloneSnapshotDTO.getControllerIP(), String.class,
				RootResponse.class, requestBuilder.showCopyVolume());

		// get percentage
		String progressPercentage = "100%";
		Response response = new Response();
		for (RootObject ro : rootResponse.getRootObjects()) {
			// A matching entry with a progress property sets SUCCESS; the status object can also
			// set SUCCESS through a numeric code of 0 and supplies the message from its response
			// property. Neither path sets FAIL, so otherwise the status stays as new Response()
			// left it.
			if (ro.getBasetype().equalsIgnoreCase("copy-volumes")) {
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase("source-volume")
							&& p.getContent().equalsIgnoreCase(cloneSnapshotDTO.getSnapshotName())) {
						for (Property property : ro.getProperties()) {
							if (property.getName().equalsIgnoreCase("progress")) {
								progressPercentage = property.getContent();
								response.setStatus(Status.SUCCESS);
							}
						}
					}
				}
			} else if (ro.getBasetype().equalsIgnoreCase("status")) {
				for (Property property : ro.getProperties()) {
					// 0 - Success
					if (property.getName().equalsIgnoreCase("response-type-numeric")
							&& property.getContent().equalsIgnoreCase("0")) {
						response.setStatus(Status.SUCCESS);
					}
					if (property.getName().equalsIgnoreCase("response")) {
						response.setReturnMessage(property.getContent());
					}
				}

			}
		}

		response.setReturnObject(progressPercentage);
		return response;
	}

	/**
	 * Reads the first root object of a show-maps reply for the volume. For each
	 * volume-view-mappings child whose access is read-write, appends its port-wwn or identifier
	 * value lower-cased with a trailing comma, e.g. "abc,def,". An empty result means no
	 * read-write mapping, which mapVolume and buildUnmapRequest cannot accept.
	 */
	@Override
	public String getInitiatorsForVolume(String volumeName, String controllerIP) throws StorageServerException {
		StringBuilder initiators = new StringBuilder();
		RootResponse rootResponse = restClientService.sendRequest(controllerIP, String.class, RootResponse.class,
				requestBuilder.showMaps(volumeName));

		for (RootObject ro : rootResponse.getRootObjects().get(0).getRootObjects()) {
			if (ro.getBasetype().equalsIgnoreCase("volume-view-mappings")) {
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase(ACCESS) && p.getContent().equals(READ_WRITE)) {
						for (Property mappingProperty : ro.getProperties()) {
							if (mappingProperty.getName().equalsIgnoreCase("port-wwn")
									|| mappingProperty.getName().equalsIgnoreCase("identifier")) {
								initiators.append(mappingProperty.getContent().toLowerCase(Locale.ENGLISH)).append(",");
							}
						}
					}
				}
			}
		}
		return initiators.toString();
	}

	/**
	 * Maps each upper-cased host initiator id to its host id, then returns the hosts owning at
	 * least one array initiator that is discovered, has the requested bus type and appears in that
	 * map; a host with several such initiators appears once.
	 */
	@Override
	public Set<String> getDiscoveredHostsList(DatastoreDTO datastoreDTO) throws StorageServerException {
		Set<String> hosts = new HashSet<>();
		LOGGER.info("Checking which hosts have discovered initiators");
		Map<String, String> hostsMap = new HashMap<>();

		for (VCenterHostDetailsBO host : datastoreDTO.getHosts()) {

			// Matched case-sensitively against "FC", "iSCSI" and "SAS"; any other value only logs
			// an error and adds nothing for that host, so the host cannot be returned.
			switch (datastoreDTO.getInitiatorProtocol()) {
			case "FC":
				for (String wwn : host.getHostFCAdapterWWNs()) {
					// If two hosts report the same id, the later host in the list wins.
					hostsMap.put(wwn.toUpperCase(Locale.ENGLISH), host.getHostID());
				}
				break;

			case "iSCSI":
				for (String iqn : host.getHostISCSIAdapterIQNs()) {
					hostsMap.put(iqn.toUpperCase(Locale.ENGLISH), host.getHostID());
				}
				break;

			case "SAS":
				for (String sasWwn : host.getHostSerialAttachedWWNs()) {
					hostsMap.put(sasWwn.toUpperCase(Locale.ENGLISH), host.getHostID());
				}
				break;

			default:
				LOGGER.error("Unknown Initiator Protocol: {}", datastoreDTO.getInitiatorProtocol());
			}
		}

		boolean isDiscovered = false;

		RootResponse rootResponse = getAllInitiators(datastoreDTO.getStorageServerIP());
		for (RootObject ro : rootResponse.getRootObjects()) {

			if (ro.getBasetype().equalsIgnoreCase("initiator")) {
				// Reset for each initiator object, so one discovered entry does not carry over to
				// the next.
				isDiscovered = false;
				String protocol = "";
				String initiatorId = "";
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase("id")) {
						initiatorId = p.getContent().toUpperCase(Locale.ENGLISH);
					}
					if (p.getName().equalsIgnoreCase("discovered") && p.getContent().equalsIgnoreCase("Yes")) {
						isDiscovered = true;
					}
					if (p.getName().equalsIgnoreCase("host-bus-type")) {
						protocol = p.getContent();
					}
				}

				if (isDiscovered && protocol.equalsIgnoreCase(datastoreDTO.getInitiatorProtocol())
						&& hostsMap.containsKey(initiatorId.toUpperCase(Locale.ENGLISH))
						&& hostsMap.get(initiatorId.toUpperCase(Locale.ENGLISH)) != null) {
					hosts.add(hostsMap.get(initiatorId));
				}
			}
		}

		return hosts;
	}

	/**
	 * Flattens the per-host sets from discoveredInitiatorsForVolumeMapping into one
	 * comma-terminated string in HashMap iteration order, so the order of ids is not fixed.
	 */
	private String getInitiatorsForVolumeMapping(DatastoreDTO datastoreDTO) throws StorageServerException {

		StringBuilder value = new StringBuilder();
		Map<String, Set<String>> hostInitiatorMap = discoveredInitiatorsForVolumeMapping(datastoreDTO);

		for (Set<String> initiators : hostInitiatorMap.values()) {
			for (String initiator : initiators) {
				value.append(initiator).append(",");
			}
		}
		return value.toString();
	}

	/**
	 * First gathers the upper-cased ids of array initiators that are discovered and whose
	 * host-bus-type equals the protocol ignoring case. Then it keeps, for each host, only its own
	 * ids found in that set, in their original casing.
	 */
	@Override
	public Map<String, Set<String>> discoveredInitiatorsForVolumeMapping(DatastoreDTO dTO)
			throws StorageServerException {
		Set<String> allDiscoveredInitiators = new HashSet<>();

		RootResponse rootResponse = getAllInitiators(dTO.getStorageServerIP());

		// add all the discovered initiators
		for (RootObject ro : rootResponse.getRootObjects()) {

			if (ro.getBasetype().equalsIgnoreCase("initiator")) {
				boolean isDiscovered = false;
				String protocol = "";
				String initiatorId = "";
				for (Property p : ro.getProperties()) {
					if (p.getName().equalsIgnoreCase("id")) {
						initiatorId = p.getContent().toUpperCase(Locale.ENGLISH);
					}
					if (p.getName().equalsIgnoreCase("discovered") && p.getContent().equalsIgnoreCase("Yes")) {
						isDiscovered = true;
					}
					if (p.getName().equalsIgnoreCase("host-bus-type")) {
						protocol = p.getContent();
					}
				}

				if (isDiscovered && protocol.equalsIgnoreCase(dTO.getInitiatorProtocol())) {
					allDiscoveredInitiators.add(initiatorId);
				}
			}
		}


		Map<String, Set<String>> hostInitiatorsMap = new HashMap<>();

		for (VCenterHostDetailsBO hostDetailsBO : dTO.getHosts()) {

			// Keyed by the host's IP address, so hosts sharing an address overwrite each other,
			// and a host with no discovered ids maps to an empty set.
			String host = hostDetailsBO.getIpAddress();

			Set<String> initiators = new HashSet<>();
			// Exact case-sensitive match on the protocol; an unknown value leaves the host with an
			// empty set.
			switch (dTO.getInitiatorProtocol()) {
			case "FC":
				for (String initiator : hostDetailsBO.getHostFCAdapterWWNs()) {
					if (allDiscoveredInitiators.contains(initiator.toUpperCase(Locale.ENGLISH))) {
						initiators.add(initiator);
					}
				}
				break;

			case "SAS":
				for (String initiator : hostDetailsBO.getHostSerialAttachedWWNs()) {
					if (allDiscoveredInitiators.contains(initiator.toUpperCase(Locale.ENGLISH))) {
						initiators.add(initiator);
					}
				}
				break;

			case "iSCSI":
				for (String initiator : hostDetailsBO.getHostISCSIAdapterIQNs()) {
					if (allDiscoveredInitiators.contains(initiator.toUpperCase(Locale.ENGLISH))) {
						initiators.add(initiator);
					}
				}
			default:
				break;
			}

			hostInitiatorsMap.put(host, initiators);
		}

		return hostInitiatorsMap;
	}

	/**
	 * Same "show initiators" query as getStorageHostsInitiators, but returns the unparsed tree so
	 * callers can also read the discovered and host-bus-type properties.
	 */
	private RootResponse getAllInitiators(String controllerIp) throws StorageServerException {
		LOGGER.info("Get all the hosts available for storage controller");
		List<RequestParameter> parameters = new ArrayList<>();

		RequestParameter parameter = new RequestParameter();
		parameter.setName("show");
		parameter.setValue("initiators");
		parameters.add(parameter);

		return restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);
	}

	/**
	 * Returns the raw show-maps reply for one volume, the same query getInitiatorsForVolume
	 * parses.
	 */
	@Override
	public RootResponse getVolumeMapDetails(VolumeDTO dto) throws StorageServerException {
		LOGGER.info("Get all the mapping details for volume on storage controller");

		return restClientService.sendRequest(dto.getControllerIP(), String.class, RootResponse.class,
				requestBuilder.showMaps(dto.getVolumeName()));
	}

	/**
	 * A lunId of 0 means no LUN was chosen, so the next free one is looked up; any other value is
	 * sent as given, without checking whether it is free. newInitiators must be comma-terminated
	 * and non-empty, as in the other overload.
	 */
	@Override
	public Response mapVolume(String controllerIp, String volumeName, String newInitiators, long lunId,
			String dsProtocol) throws StorageServerException {

		LOGGER.info("Mapping volumes to the host initiators");
		Long lun = lunId;
		if (lun == 0L) {
			// get the nextLUN for the host initiators
			lun = getNextLun(controllerIp, dsProtocol);
		}

		// create the request and call to set the host iqn and map to the selected
		// datastore
		List<RequestParameter> parameters = new ArrayList<>();

		RequestParameter requestParameter;
		requestParameter = new RequestParameter();
		requestParameter.setName("map");
		requestParameter.setValue(VOLUME);
		parameters.add(requestParameter);

		requestParameter = new RequestParameter();
		requestParameter.setName("initiator");
		requestParameter.setValue(newInitiators.substring(0, newInitiators.lastIndexOf(",")));
		parameters.add(requestParameter);

		requestParameter = new RequestParameter();
		requestParameter.setName(ACCESS);
		requestParameter.setValue(READ_WRITE);
		parameters.add(requestParameter);

		requestParameter = new RequestParameter();
		requestParameter.setName("lun");
		requestParameter.setValue(Long.toString(lun));
		parameters.add(requestParameter);

		requestParameter = new RequestParameter();
		requestParameter.setValue(volumeName);
		parameters.add(requestParameter);

		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				parameters);

		return getResponse(rootResponse);
	}

	/**
	 * The request comes from the DTO through RequestBuilder, while the controller address comes
	 * from the parameter.
	 */
	@Override
	public Response expandVolume(DatastoreExpandDTO dto, String controllerIp) throws StorageServerException {
		RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
				requestBuilder.expandVolume(dto));

		return getResponse(rootResponse);
	}

	/**
	 * Runs the name, duplicate-name and size checks in order and returns the first FAIL; the size
	 * step can rewrite the DTO's size and unit, and that happens only when the earlier checks
	 * passed.
	 */
	@Override
	public Response validateVolume(RootResponse rootResponse, VolumeDTO volumeDTO) throws StorageServerException {
		LOGGER.info("Validating volume.");
		Response resp = validateVolumeName(volumeDTO);

		if (resp.getStatus().equals(Status.SUCCESS)) {
			resp = validateVolumeNameDuplicacy(rootResponse, volumeDTO);
			if (resp.getStatus().equals(Status.SUCCESS)) {
				resp = updateVolumeSize(volumeDTO);
			}
		}
		LOGGER.info("Volume validation finished.");
		return resp;
	}

	/**
	 * Length is counted in bytes from getBytes() with the platform default charset, so under UTF-8
	 * eleven three-byte characters (33 bytes) fail the 32 limit. Names with a colon, double quote,
	 * comma, "<" or backslash are rejected, and a null or empty name fails with volume.name.null.
	 */
	public Response validateVolumeName(VolumeDTO volumeDTO) throws StorageServerException {
		LOGGER.info("Validating volume name.");

		String volumeName = volumeDTO.getVolumeName();

		int maxVolNameLength = 32;
		if (volumeName != null && !volumeName.isEmpty()) {
			if (volumeName.getBytes().length > maxVolNameLength) {
				return new Response(Status.FAIL, "volume.name.character.limit", null);
			} else if (volumeName.contains(":") || volumeName.contains("\"") || volumeName.contains(",")
					|| volumeName.contains("<") || volumeName.contains("\\")) {
				return new Response(Status.FAIL, "volume.name.characters", null);
			}

			LOGGER.info("Volume name validation successful.");
			return new Response(Status.SUCCESS, null, null);
		}
		return new Response(Status.FAIL, "volume.name.null", null);
	}

	/**
	 * Fails when any "volumes" object has a volume-name equal to the requested name, compared
	 * case-sensitively; a null reply or root list fails with error.fetching.volume instead of
	 * passing.
	 */
	public Response validateVolumeNameDuplicacy(RootResponse rootResponse, VolumeDTO volumeDTO)
			throws StorageServerException {
		LOGGER.info("Validating volume name duplicacy.");
		if (rootResponse != null && rootResponse.getRootObjects() != null) {
			for (RootObject rootObject : rootResponse.getRootObjects()) {
				if (rootObject.getBasetype().equalsIgnoreCase("volumes") && rootObject.getProperties() != null) {
					for (Property p : rootObject.getProperties()) {
						if (p.getName().equalsIgnoreCase("volume-name")
								&& p.getContent().equals(volumeDTO.getVolumeName())) {
							return new Response(Status.FAIL, "volume.name.already.exists", null);
						}
					}
				}
			}
		} else {
			return new Response(Status.FAIL, "error.fetching.volume", null);
		}
		LOGGER.info("Volume name duplicacy validation successful.");
		return new Response(Status.SUCCESS, null, null);
	}

	/**
	 * Clamps the size in place instead of rejecting it. GB sizes are held between 2 and 131072
	 * (128 × 1024), e.g. 1.5 becomes 2. Any other unit is rewritten to TB and capped at 128 with
	 * no lower bound, so 5 "MB" becomes 5 TB. Only a size of exactly 0.0 fails.
	 */
	public Response updateVolumeSize(VolumeDTO volumeDTO) {
		LOGGER.info("Updating volumeSize.");
		Response response = new Response(Status.SUCCESS, null, null);

		int minVolSize = 2;
		int maxVolSizeGb = 131072;
		int maxVolSize = 128;
		double volumeSize = volumeDTO.getVolumeSize();

		if (volumeSize != 0.0) {
			if (volumeDTO.getVolumeUnit().equalsIgnoreCase("GB")) {
				if (volumeSize < minVolSize) {
					volumeDTO.setVolumeSize(minVolSize);
				} else if (volumeSize > maxVolSizeGb) {
					volumeDTO.setVolumeSize(maxVolSizeGb);
				}
			} else {
				volumeDTO.setVolumeUnit("TB");
				if (volumeSize > maxVolSize) {
					volumeDTO.setVolumeSize(maxVolSize);
				}
			}
		} else {
			response.setStatus(Status.FAIL);
			response.setReturnMessage("volume.size.invalid");
		}
		return response;
	}

	/**
	 * Copies the name, increase and unit into a DatastoreExpandDTO and reuses the datastore expand
	 * path; the return message is then replaced by a fixed key whatever the status.
	 */
	@Override
	public Response expandVolume(ExpandVolumeDTO expandVolumeDTO) throws StorageServerException {
		LOGGER.info("Expanding volume by given size");

		DatastoreExpandDTO datastoreExpandDTO = new DatastoreExpandDTO();
		datastoreExpandDTO.setVolumeName(expandVolumeDTO.getVolumeName());
		datastoreExpandDTO.setDatastoreSizeToIncrease(expandVolumeDTO.getVolumeSizeToIncrease());
		datastoreExpandDTO.setDatastoreSizeUnit(expandVolumeDTO.getVolumeSizeUnit());

		Response response = expandVolume(datastoreExpandDTO, expandVolumeDTO.getControllerIP());
		response.setReturnMessage("volume.expanded.successfully");

		return response;
	}

	/**
	 * Runs three independent array queries in parallel on a work-stealing pool (unmapped volume
	 * names, snapshot details and the show-volumes reply), then passes all three to
	 * StorageArrayFactory.
	 */
	@Override
	public List<Map<String, String>> getAllVolumes(Long storageId) throws StorageServerException {
		LOGGER.info("Get All Volumes details");

		// The stored array's controllerIPA is the address for all three queries.
		StorageArray array = storageArrayService.getById(storageId);
		Set<String> nonMappedVolumes = null;
		List<Object> snapDetails = null;
		RootResponse rootResponse = null;

		ExecutorService executorService = Executors.newWorkStealingPool();
		// Futures are read back by position 0, 1 and 2, so the submit order below must stay in
		// step with the casts.
		List<Future<? extends Object>> futureList = new LinkedList<>();

		Callable<Set<String>> nonMappedVolumesThread = () -> getNonMappedVolumes(array.getControllerIPA());

		Callable<List<Object>> snapDetailsThread = () -> snapshotManagementService.getAllSnaphots(storageId,
				array.getControllerIPA());

		Callable<RootResponse> rootResponseThread = () -> getStorageResponse(array.getControllerIPA(),
				requestBuilder.getVolumes());

		futureList.add(executorService.submit(nonMappedVolumesThread));
		futureList.add(executorService.submit(snapDetailsThread));
		futureList.add(executorService.submit(rootResponseThread));

		try {

			// get() blocks on each future in turn; the first failure ends the waiting, and later
			// results are not read.
			nonMappedVolumes = (Set<String>) futureList.get(0).get();

			snapDetails = (List<Object>) futureList.get(1).get();

			rootResponse = (RootResponse) futureList.get(2).get();

		} catch (InterruptedException | ExecutionException ex) {
			LOGGER.error("ERROR --> Fetching volume/snap  details for storage arrray - {} - Thread - {}",
					array.getControllerIPA(), Thread.currentThread().getName());
			LOGGER.error(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			if (ex instanceof InterruptedException) {
				// Set interrupt flag
				Thread.currentThread().interrupt();
			}
			// A failed query is reported, not passed on to the factory as missing data.
			throw ex.getCause() instanceof StorageServerException ? (StorageServerException) ex.getCause()
					: new StorageServerException(ex.getMessage(), "");
		}
		return storageArrayFactory.getAllVolumeDetails(rootResponse, nonMappedVolumes, snapDetails);
	}

	/**
	 * Gives the Callable in getAllVolumes a method to call with a prebuilt parameter list, so it
	 * can throw StorageServerException through the future.
	 */
	private RootResponse getStorageResponse(String storageIP, List<RequestParameter> parameters)
			throws StorageServerException {
		return restClientService.sendRequest(storageIP, String.class, RootResponse.class, parameters);

	}
}
