/*
 * Exposes REST endpoints under /discovery that resolve a stored storage array by id and return it,
 * query it for pools, FRUs, volumes or disks, or create, delete and expand its volumes. Query
 * handlers send requestBuilder parameters to the array's getControllerIPA() value through
 * getStorageResponse and restClientService, then storageArrayFactory turns the RootResponse into
 * DTOs inside a Response that carries a status and a message key. Discovery, listing and most
 * volume work are handed to discoveryService and volumeService. init schedules a recurring
 * alarms-and-events task on a one-thread scheduler that destroy stops, and
 * handleStorageServerException turns any StorageServerException from a handler into a FAIL
 * Response.
 */
package dorbevo.controller;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import dorbevo.dto.DiscoveryDTO;
import dorbevo.dto.DiskDTO;
import dorbevo.dto.ExpandVolumeDTO;
import dorbevo.dto.FruDTO;
import dorbevo.dto.PoolDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.VolumeDTO;
import dorbevo.entity.StorageArray;
import dorbevo.factory.RequestBuilder;
import dorbevo.factory.StorageArrayFactory;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.DiscoveryService;
import dorbevo.service.LoginService;
import dorbevo.service.RestClientService;
import dorbevo.service.StorageArrayService;
import dorbevo.service.VolumeService;
import dorbevo.util.AesUtil;
import dorbevo.vmware.VMwareAlarmsAndEventService;
import dorbevo.vmware.exception.StorageServerException;

/**
 * <p>
 * The controller class for the discovering, updating and removing of the
 * storage arrays
 * </p>
 * 
 */
@RestController
@RequestMapping(path = "/discovery")
public class DiscoveryController {

	/**
	 * Used by getStorageResponse for every array query and also handed to the scheduled
	 * alarms-and-events task in init.
	 */
	@Autowired
	RestClientService restClientService;
	/**
	 * Used only by updateDiscoveredArray, to try the submitted password against the array before
	 * anything is saved.
	 */
	@Autowired
	LoginService loginService;
	@Autowired
	@Lazy
	StorageArrayService storageArrayService;
	@Autowired
	@Lazy
	StorageArrayFactory storageArrayFactory;
	@Autowired
	@Lazy
	RequestBuilder requestBuilder;
	@Autowired
	@Lazy
	VolumeService volumeService;
	@Autowired
	@Lazy
	DiscoveryService discoveryService;

	private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryController.class);

	/**
	 * Scheduler owned by this controller with a single thread; it runs only the task scheduled in
	 * init and is stopped in destroy.
	 */
	private final ScheduledExecutorService schedulerAlarmEventtimer = java.util.concurrent.Executors
			.newScheduledThreadPool(1);

	/**
	 * Resolved from the plugin.extension.label property with no default, so startup fails if the
	 * property is absent; the value is passed to the scheduled task.
	 */
	@Value("${plugin.extension.label}")
	private String pluginName;

	/**
	 * Give the details of the storage array
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = { "/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response getDiscoveredArray(@PathVariable long id) {
		// When no array matches the id, this Response is returned as constructed, with no status,
		// object or message set.
		Response response = new Response();
		StorageArray storageArray = storageArrayService.getById(id);
		if (storageArray != null) {
			response.setReturnObject(storageArray);
			response.setStatus(Status.SUCCESS);
			response.setReturnMessage("discovery.arrays");
		}
		return response;
	}

	/**
	 * Give the details of all the storage array
	 * 
	 * @return
	 * @throws StorageServerException 
	 * @throws InterruptedException 
	 */
	@RequestMapping(method = RequestMethod.GET, consumes = { MediaType.APPLICATION_JSON_VALUE })
	Response getAllDiscoveredArray() throws StorageServerException, InterruptedException {
		// Delegates fully, passing an immutable empty list as the service's argument.
		return discoveryService.getAllDiscoveredArray(Collections.emptyList());
	}

	/**
	 * Discover the storage array
	 * 
	 * @param discoveryDTO
	 * @return
	 * @throws StorageServerException 
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = { MediaType.APPLICATION_JSON_VALUE })
	Response discoverArray(@RequestBody DiscoveryDTO discoveryDTO) throws StorageServerException {
		return discoveryService.discoverArray(discoveryDTO);
	}
	
	/**
	 * Give the pool details of a particular storage array
	 * 
	 * @param id
	 * @return
	 * @throws StorageServerException
	 */
	@RequestMapping(path = { "/pool-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response pools(@PathVariable long id) throws StorageServerException {
		Response response = new Response();
		StorageArray array = storageArrayService.getById(id);
		// A missing array returns early with FAIL and storage.not.found, before any request
		// reaches the array.
		if (array == null) {
			return new Response(Status.FAIL, "storage.not.found", null);
		}
		// Sends the pools request to the array's getControllerIPA() value and maps the
		// RootResponse to PoolDTOs; a StorageServerException from the call skips the success
		// fields below and is answered by handleStorageServerException.
		List<PoolDTO> dtos = storageArrayFactory
				.getPoolsDTOFromPools(getStorageResponse(array.getControllerIPA(), requestBuilder.getPoolsData()));
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(dtos);
		response.setReturnMessage("pools.fetched");
		return response;
	}

	/**
	 * Give the fru details of a particular storage array
	 * 
	 * @param id
	 * @return
	 * @throws StorageServerException
	 */
	@RequestMapping(path = { "/fru-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response frus(@PathVariable long id) throws StorageServerException {
		Response response = new Response();
		StorageArray array = storageArrayService.getById(id);
		if (array == null) {
			return new Response(Status.FAIL, "storage.not.found", null);
		}
		// Same flow as pools, with the FRU request and FruDTO mapping.
		List<FruDTO> dtos = storageArrayFactory
				.getFruDTOFromFru(getStorageResponse(array.getControllerIPA(), requestBuilder.getFruData()));
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(dtos);
		response.setReturnMessage("frus.fetched");
		return response;
	}

	/**
	 * Give the volume details of a particular storage array
	 * 
	 * @param id
	 * @return
	 * @throws StorageServerException
	 */
	@RequestMapping(path = { "/volume-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response volumes(@PathVariable long id) throws StorageServerException {
		LOGGER.info("START -getVolumes()");
		Response response = new Response();
		StorageArray array = storageArrayService.getById(id);
		if (array == null) {
			return new Response(Status.FAIL, "storage.not.found", null);
		}
		// The set of non-mapped volume names comes from volumeService before the full volume list
		// is queried; getVolumesDetails receives both and yields one map per volume.
		Set<String> availableVolumes = volumeService.getNonMappedVolumes(array.getControllerIPA());
		List<Map<String, String>> dtos = storageArrayFactory.getVolumesDetails(
				getStorageResponse(array.getControllerIPA(), requestBuilder.getVolumes()), availableVolumes);
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(dtos);
		response.setReturnMessage("volumes.fetched");
		LOGGER.info("END -getVolumes()");
		return response;
	}
	
	/**
	 * Give all the volume details
	 * 
	 * @param storageId
	 * @return
	 * @throws StorageServerException
	 */
	@RequestMapping(path = { "/all-volumes/{storageId}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response getAllVolumes(@PathVariable("storageId") long storageId) throws StorageServerException {
		LOGGER.info("START -getAllVolumes()");
		Response response = new Response();
		// No array lookup is done here; storageId goes straight to volumeService, and the result
		// is marked SUCCESS unless that call throws.
		List<Map<String, String>> dtos = volumeService.getAllVolumes(storageId);
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(dtos);
		response.setReturnMessage("volumes.fetched");
		LOGGER.info("END -getAllVolumes()");
		return response;
	}

	/**
	 * Helper shared by every array query: sends the parameters to the array at storageIP with a
	 * String body type and reads the reply as RootResponse; a StorageServerException propagates to
	 * the calling handler.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private RootResponse getStorageResponse(String storageIP, List<RequestParameter> parameters)
			throws StorageServerException {
		return restClientService.sendRequest(storageIP, String.class, RootResponse.class, parameters);
	}

	/**
	 * Creates a volume for a provided volume details
	 * 
	 * @param volumeDTO
	 * @param storageId
	 * @return
	 * @throws StorageServerException
	 */
	@RequestMapping(path = { "/create-volume/{storageId}" }, method = RequestMethod.POST, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response createVolume(@RequestBody VolumeDTO volumeDTO, @PathVariable long storageId) throws StorageServerException {
		LOGGER.info("START -createVolume()");
		Response response = new Response();
		StorageArray array = storageArrayService.getById(storageId);
		if (array != null) {
			// The controller value of the stored array overwrites whatever the client sent in
			// volumeDTO, and the later calls read it back from the DTO.
			volumeDTO.setControllerIP(array.getControllerIPA());
			// Validation runs against the array's current volume list; only a SUCCESS result leads
			// to creation, otherwise the validation Response is returned as is.
			response = volumeService.validateVolume(getStorageResponse(volumeDTO.getControllerIP(),
					requestBuilder.getVolumes()), volumeDTO);
			if (response.getStatus().equals(Status.SUCCESS)) {
				response = volumeService.createVolume(volumeDTO);
				// The request DTO, now holding the stored controller value, replaces whatever
				// return object createVolume set.
				response.setReturnObject(volumeDTO);
			}
		} else {
			response.setStatus(Status.FAIL);
			response.setReturnMessage("storage.not.found");
		}
		LOGGER.info("END -createVolume()");
		return response;
	}

	/**
	 * Deletes the volumes of the provided volume names
	 * 
	 * @param id
	 * @param volumeList
	 * @return
	 * @throws StorageServerException
	 */
	@RequestMapping(path = { "/delete-volume/{id}" }, method = RequestMethod.DELETE, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response deleteVolume(@PathVariable long id, @RequestParam List<String> volumeList) throws StorageServerException {
		LOGGER.info("START -deleteVolume()");
		Response response = new Response();
		StorageArray array = storageArrayService.getById(id);
		if (array != null) {
			// volumeList is a required request parameter, so Spring rejects a request without it;
			// this check sends an empty list to FAIL with volume.name.null without calling
			// volumeService.
			if (volumeList != null && volumeList.size() > 0) {
				response = volumeService.deleteMultipleVolumes(volumeList, array.getControllerIPA());
			} else {
				response.setStatus(Status.FAIL);
				response.setReturnMessage("volume.name.null");
			}
		} else {
			response.setStatus(Status.FAIL);
			response.setReturnMessage("storage.not.found");
		}
		LOGGER.info("END -deleteVolume()");
		return response;
	}

	/**
	 * Used to expand the volume while providing expansion size
	 * 
	 * @param volumeName
	 * @param expandVolumeDTO
	 * @return
	 * @throws StorageServerException
	 */
	@PostMapping(path = { "/expand-volume/{volumeName}" }, consumes = { MediaType.APPLICATION_JSON_VALUE })
	Response expandVolume(@PathVariable String volumeName, @RequestBody ExpandVolumeDTO expandVolumeDTO)
			throws StorageServerException {
		LOGGER.info("START -expandVolume()");
		Response response = new Response();
		// The array is chosen by the body's storageId, not by the path; if none matches, the
		// Response is returned with no status or message set.
		StorageArray storageArray = storageArrayService.getById(expandVolumeDTO.getStorageId());
		if (storageArray != null) {
			if (volumeName != null) {
				// The path segment and the stored array's controller value overwrite the body's
				// fields before volumeService.expandVolume runs.
				expandVolumeDTO.setVolumeName(volumeName);
				expandVolumeDTO.setControllerIP(storageArray.getControllerIPA());
				response = volumeService.expandVolume(expandVolumeDTO);
			} else {
				response.setStatus(Status.FAIL);
				response.setReturnMessage("volume.name.null");
			}
		}
		LOGGER.info("END -expandVolume()");
		return response;
	}

	/**
	 * Update the details of the storage array
	 * 
	 * @param discoveryDTO
	 * @return
	 */
	@RequestMapping(method = RequestMethod.PUT, consumes = { MediaType.APPLICATION_JSON_VALUE })
	Response updateDiscoveredArray(@RequestBody DiscoveryDTO discoveryDTO) {
		Response response = new Response();
		StorageArray array = storageArrayService.getById(discoveryDTO.getId());
		if (array != null) {
			// The submitted password is decrypted with AesUtil and tried against the array with
			// the stored username, so a password the array rejects never reaches updateArray.
			response = loginService.sendLoginRequest(array.getControllerIPA(), array.getUsername(),
					AesUtil.decrypt(discoveryDTO.getPassword()), String.class, RootResponse.class);
			if (response != null && response.getStatus() == Status.SUCCESS) {
				// The stored password is compared with the request value as received, before
				// decryption; an equal value gives FAIL with same.password.entered, a different
				// one is merged into the entity by storageArrayFactory and saved.
				if (!array.getPassword().equals(discoveryDTO.getPassword())) {
					StorageArray updatedArray = storageArrayService
							.updateArray(storageArrayFactory.getStorageArrayEntity(array, discoveryDTO));
					// If updateArray returns null, the login Response is returned unchanged, still
					// carrying SUCCESS.
					if (updatedArray != null) {
						response.setReturnObject(updatedArray);
						response.setStatus(Status.SUCCESS);
						response.setReturnMessage("array.updated");
					}
				} else {
					response.setStatus(Status.FAIL);
					response.setReturnObject(null);
					response.setReturnMessage("same.password.entered");
				}
			} else if (response != null) {
				response.setReturnMessage("incorrect.password");
			}
		} else {
			// For an unknown id only the message key is set; the status stays unset.
			response.setReturnMessage("provide.proper.array");
		}
		return response;
	}

	/**
	 * Remove a storage array while giving a array id
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = { "/{id}" }, method = RequestMethod.DELETE, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response deleteDiscoveredArray(@PathVariable long id) {
		Response response = new Response();
		// SUCCESS is reported whenever deleteById returns normally; no lookup first checks that
		// the id exists.
		storageArrayService.deleteById(id);
		response.setStatus(Status.SUCCESS);
		response.setReturnMessage("array.removed");
		return response;
	}

	@PostConstruct
	public void init() {
		try {
			// The task receives the lazy storageArrayService proxy, restClientService and the
			// plugin label; the catch logs a construction or scheduling failure instead of letting
			// it fail bean startup.
			TimerTask eventsAndAlarmsService = new VMwareAlarmsAndEventService(storageArrayService, restClientService,
					pluginName);
			// The first run starts after 10 minutes, then 10 minutes pass between the end of one
			// run and the start of the next; if a run throws, the executor suppresses every later
			// run.
			schedulerAlarmEventtimer.scheduleWithFixedDelay(eventsAndAlarmsService, 10, 10, TimeUnit.MINUTES);
		} catch (Exception ex) {
			LOGGER.error("ERROR ----> Starting the events and alarms thread pool", ex);
		}
	}

	@PreDestroy
	public void destroy() {
		// shutdownNow interrupts a run in progress and drops pending runs, so the scheduler thread
		// does not outlive the bean.
		schedulerAlarmEventtimer.shutdownNow();
	}

	/**
	 * Give the disk details of a particular storage array
	 * 
	 * @param id
	 * @return
	 * @throws StorageServerException
	 */
	@RequestMapping(path = { "/disk-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response disks(@PathVariable long id) throws StorageServerException {
		Response response = new Response();
		StorageArray array = storageArrayService.getById(id);
		if (array == null) {
			return new Response(Status.FAIL, "storage.not.found", null);
		}
		// Same flow as pools, using the disks request and DiskDTO mapping.
		List<DiskDTO> dtos = storageArrayFactory.getDisks(
				getStorageResponse(array.getControllerIPA(), requestBuilder.getDisks()));
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(dtos);
		response.setReturnMessage("disks.fetched");
		return response;
	}

	/**
	 * Returns the custom error message
	 * 
	 * @param ex
	 * @return
	 */
	@ExceptionHandler(StorageServerException.class)
	public ResponseEntity<Response> handleStorageServerException(StorageServerException ex) {
		// Applies only to handlers in this controller. The HTTP status stays 200 and the failure
		// shows in the body: errorCode E42 with message timeout gives ERROR: [E42] timeout, and a
		// null code prints as [null].
		String message = ex.getMessage();
		String errorCode = ex.getErrorCode();
		Response returnResponse = new Response();
		returnResponse.setStatus(Status.FAIL);
		returnResponse.setReturnMessage("ERROR: [" + errorCode + "] " + message);
		return new ResponseEntity<>(returnResponse, HttpStatus.OK);
	}

}
