/*
 * Serves /storage-mapping endpoints that relate hosts and clusters to storage arrays, and also
 * creates volumes. The array lookup first asks HostStorageMappngService which array IDs are mapped
 * to a host or cluster, then either answers with an empty success or hands those IDs to
 * DiscoveryService. The host and cluster endpoints both call getHostStorageMapping with a list of
 * host IDs: one element for a host, the cluster's hosts for a cluster. StorageServerException
 * leaving any endpoint is turned by the local handler into a FAIL Response with HTTP 200.
 */
package dorbevo.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.VolumeDTO;
import dorbevo.factory.StorageArrayFactory;
import dorbevo.service.DiscoveryService;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.StorageArrayService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.service.VCenterApiService;

@RestController
@RequestMapping(path = "/storage-mapping")
public class DatastoreVolumeMappingController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatastoreVolumeMappingController.class);

	@Autowired
	@Lazy
	StorageArrayFactory storageArrayFactory;

	@Autowired
	@Lazy
	StorageArrayService storageArrayService;

	@Autowired
	@Lazy
	VolumeService volumeService;

	@Autowired
	HostStorageMappngService hostStorageMapping;

	@Autowired
	VCenterApiService vCenterApiService;
	
	@Autowired
	@Lazy
	DiscoveryService discoveryService;


	@RequestMapping(path = "/storage-array/{hostClusteId}", method = RequestMethod.GET, consumes = { "application/json" })
	Response getAllMappedDiscoveredArray(@PathVariable String hostClusteId) throws StorageServerException, InterruptedException
	{
		LOGGER.info("START -> getAllMappedDiscoveredArray");
		Response response = new Response();
		// Starts as an empty list, so the emptiness check below still works if the lookup result
		// is the only assignment.
		List<Long> mappedArrayIds = Collections.emptyList();
		try {
			mappedArrayIds = hostStorageMapping.getStorageArrayForHostMapping(hostClusteId);
		} catch (InterruptedException | ExecutionException ex) {
			LOGGER.error("Exception while fetching the details of storage array.", ex);
			// Restores the thread's interrupt flag, which catching InterruptedException clears, so
			// code further up can still see the interruption.
			if (ex instanceof InterruptedException)
				Thread.currentThread().interrupt();
			// A storage error wrapped in the ExecutionException is unwrapped and rethrown, so the
			// handler reports its own code and message.
			if (ex.getCause() instanceof StorageServerException)
				throw (StorageServerException) ex.getCause();
				// Any other failure returns a Response with only this generic message; its status
				// is left at whatever a new Response holds.
				response.setReturnMessage("Exception while fetching the details of storage array.");
			return response;
		}
		// With no mapped arrays, the discovery service is not called; an empty list is returned as
		// a success along with an explanatory message.
		if (mappedArrayIds.isEmpty()) {
			response.setStatus(Status.SUCCESS);
			response.setReturnObject(mappedArrayIds);
			response.setReturnMessage("The Host or Cluster does not have volume mapping on Storage array.");
		} else {
			// The whole Response comes from the discovery service, replacing the one built above.
			response = discoveryService.getAllDiscoveredArray(mappedArrayIds);
		}
		LOGGER.info("END -> getAllMappedDiscoveredArray");
		return response;
	}


	@RequestMapping(path = "/create-volume", method = RequestMethod.POST, consumes = { "application/json" })
	Response createVolume(@RequestBody VolumeDTO volumeDTO) throws StorageServerException
	{
		return volumeService.createVolume(volumeDTO);
	}

	@RequestMapping(path = "/host/{hostId}/storage/{serverID}", method = RequestMethod.GET)
	Response getHostStorageMapping(@PathVariable String hostId, @PathVariable Long serverID)
			throws VCenterPropertyFetchException, StorageServerException {
		
		Response response = new Response();
		List<String> hostIds = new ArrayList<String>();
		// Wrapping the single host ID in a list lets host and cluster lookups share the same
		// service method.
		hostIds.add(hostId);
		response.setReturnObject(hostStorageMapping.getHostStorageMapping(hostIds, serverID));
		response.setStatus(Status.SUCCESS);
		response.setReturnMessage("hsm.fetched");

		return response;
	}
	
	
	@RequestMapping(path = "/cluster/{clsuterId}/storage/{serverID}", method = RequestMethod.GET)
	Response getClusterStorageMapping(@PathVariable String clsuterId, @PathVariable Long serverID)
			throws VCenterPropertyFetchException, JSONException, StorageServerException {
		
		Response response = new Response();
		// The cluster's host IDs are fetched first, and whatever list comes back is passed on
		// unchanged to the mapping lookup.
		List<String> hostIds= hostStorageMapping.getHostsInCluster(clsuterId); 

		response.setReturnObject(hostStorageMapping.getHostStorageMapping(hostIds, serverID));
		response.setStatus(Status.SUCCESS);
		response.setReturnMessage("hsm.fetched");

		return response;
	}
	
	/**
	 * Builds the same message as the datastore controller, for example "ERROR: [E01] Pool not
	 * found" for code E01, and sends it with HTTP 200.
	 */
	@ExceptionHandler(StorageServerException.class)
	public ResponseEntity<Response> handleStorageServerException(StorageServerException ex){
		String message = ex.getMessage();
		String errorCode = ex.getErrorCode();
		Response returnResponse = new Response();
		returnResponse.setStatus(Status.FAIL);
		returnResponse.setReturnMessage("ERROR: "+"["+errorCode+"] "+message);
		return new ResponseEntity(returnResponse, HttpStatus.OK);
	}

}
