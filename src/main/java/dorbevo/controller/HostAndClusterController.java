/*
 * Exposes GET endpoints that fetch host and cluster details through VMwareHostDataService by a
 * string id and wrap them in a Response with a status and a message key. The mount and unmount
 * lookups catch VCenterPropertyFetchException themselves, while handleStorageServerException turns
 * any StorageServerException from these handlers into a FAIL Response sent with HTTP 200.
 */
package dorbevo.controller;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.vmware.VMwareHostDataService;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;

/**
 * <p>
 * The controller used for fetching the host cluster information from the
 * vcenter server
 * </p>
 * 
 */
@RestController
public class HostAndClusterController {

	private static final Logger LOGGER = LoggerFactory.getLogger(HostAndClusterController.class);

	@Autowired
	private VMwareHostDataService vMwareHostDataService;

	/**
	 * Used for fetching the list of hosts for provided cluster
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = { "/cluster-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response getClusterDetails(@PathVariable String id) {
		Response response = new Response();
		// No failure path exists here: the list is returned as SUCCESS whatever its size,
		// including empty.
		List<VCenterHostDetailsBO> vchdbos = vMwareHostDataService.getHostDetailsForCluster(id);
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(vchdbos);
		response.setReturnMessage("cluster.details.fetched");
		return response;
	}

	/**
	 * Used for fetching the host details
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = { "/host-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response getHostDetails(@PathVariable String id) {
		Response response = new Response();
		List<VCenterHostDetailsBO> vchdbos = vMwareHostDataService.getHostDetails(id);
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(vchdbos);
		response.setReturnMessage("host.details.fetched");
		return response;
	}

	/**
	 * Used for fetching the host details for the unmount operation
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = { "/datastore/host-mount-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response getHostMountDetails(@PathVariable String id) {
		Response response = new Response();
		try {
			// On VCenterPropertyFetchException the Response gets FAIL and
			// error.fetching.mount.details with no return object, and nothing is logged.
			List<VCenterHostDetailsBO> vchdbos = vMwareHostDataService.getHostDetailsForUnMount(id);
			response.setReturnMessage("hostdetails.mount.fetched");
			response.setStatus(Status.SUCCESS);
			response.setReturnObject(vchdbos);
		} catch (VCenterPropertyFetchException ex) {
			response.setReturnMessage("error.fetching.mount.details");
			response.setStatus(Status.FAIL);
		}
		return response;
	}
	
	
	/**
	 * Used for fetching the host connection status
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = { "/host-connection/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response getHostConnectionStatus(@PathVariable String id) {
		Response response = new Response();
		List<VCenterHostDetailsBO> vchdbos = vMwareHostDataService.getHostDetails(id);
		// SUCCESS only when exactly one host detail comes back: one entry gives SUCCESS, zero or
		// two give FAIL; no message or object is set either way.
		if(vchdbos.size() == 0 || (vchdbos.size() != 1)) {
			response.setStatus(Status.FAIL);
		}else {
			response.setStatus(Status.SUCCESS);
		}
		return response;
	}

	/**
	 * Used for fetching the host details for the mount operation
	 * 
	 * @param id
	 * @return
	 */
	@RequestMapping(path = { "/datastore/host-unmount-details/{id}" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response getHostDetailsForMounting(@PathVariable String id) {
		Response response = new Response();
		// Starts as an empty list so the failure path still returns a non-null, empty return
		// object.
		List<VCenterHostDetailsBO> vchdbos = new ArrayList<>();
		try {
			vchdbos = vMwareHostDataService.getHostDetailsForMount(id);
			response.setStatus(Status.SUCCESS);
			response.setReturnMessage("cluster.details.fetched");
		} catch (VCenterPropertyFetchException ex) {
			// On failure only the exception message is logged; the status stays unset and no
			// message key is added, while the empty list is still returned below.
			LOGGER.error("Error occurred while fetching the hosts for mount opration : {}", ex.getMessage());
		}
		response.setReturnObject(vchdbos);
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
		// Same format as the handlers in the other controllers: the status is FAIL, the HTTP code
		// is always 200, and the message reads ERROR: [code] followed by the exception text.
		String message = ex.getMessage();
		String errorCode = ex.getErrorCode();
		Response returnResponse = new Response();
		returnResponse.setStatus(Status.FAIL);
		returnResponse.setReturnMessage("ERROR: [" + errorCode + "] " + message);
		return new ResponseEntity<>(returnResponse, HttpStatus.OK);
	}

}
