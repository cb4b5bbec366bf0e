/*
 * Exposes datastore operations under /datastore as REST endpoints. Each endpoint logs a start
 * message and hands its input to DatastoreService, returning that service's Response as it is. The
 * delete endpoint builds its DTO from path variables, and the validate endpoint also maps
 * unexpected exceptions to a fixed failure code. A StorageServerException escaping any endpoint
 * here is caught by the local handler and returned as a FAIL Response with HTTP 200, so clients
 * must read the Response status rather than the HTTP code.
 */
package dorbevo.controller;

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

import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreDeleteDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.DatastoreMountUnMountDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.service.DatastoreService;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.exception.StorageServerException;

@RestController
@RequestMapping(path = "/datastore")
public class DatastoreServiceController {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DatastoreServiceController.class);
	
	@Autowired
	@Lazy
	DatastoreService datastoreService;
	
	/**
	 * SLF4J fills the {} with the method name, logging for example "createDatastore START".
	 */
	private final static String METHOD_START = "{} START";
	
	@RequestMapping(method=RequestMethod.POST, consumes="application/json")
	Response createDatastore(@RequestBody DatastoreDTO datastoreDTO) {
		String methodName = "createDatastore";
		LOGGER.info(METHOD_START, methodName);
		return datastoreService.createDatastore(datastoreDTO);
	}
	
	@RequestMapping(value= "/validate", method=RequestMethod.POST, consumes="application/json")
	Response validateDatastore(@RequestBody DatastoreDTO datastoreDTO) throws StorageServerException{
		String methodName = "validateDatastore";
		LOGGER.info(METHOD_START, methodName);
		try {
			return datastoreService.validateDatastore(datastoreDTO);
		} catch(StorageServerException e) {
			// Without this rethrow, the generic catch below would swallow storage errors into a
			// fixed code and lose their own error code and message.
			throw e; //Exception Handler will handle this type of exception.
		}
		catch (Exception e) {
			// Any other exception becomes a FAIL Response with a fixed validation error code; the
			// exception itself is neither logged nor returned.
			return new Response(Status.FAIL, VCPStatusAndErrorCodes.FAILED_TO_VALIDATE_DATASTORE_REQUEST.getStatusOrErrorCode(), null);
		}
	}
	
	/**
	 * Spring matches this mapping only for requests whose Content-Type is application/json, even
	 * though this GET reads no body.
	 */
	@RequestMapping(value= "/storageForDatastore", method=RequestMethod.GET, consumes="application/json")
	Response getStorageForDatastore() throws StorageServerException
	{
		String methodName = "getStorageForDatastore";
		LOGGER.info(METHOD_START, methodName);
		return datastoreService.getStorageForDatastore();
	}
	
	@RequestMapping(path = "/poolsForDatastore/{storageArrayId}", method = RequestMethod.GET)
	Response getPoolsForDatastore(@PathVariable String storageArrayId) throws StorageServerException
	{
		String methodName = "getPoolsForDatastore";
		LOGGER.info(METHOD_START, methodName);
		return datastoreService.getPoolsForDatastore(storageArrayId);
	}
	
	/**
	 * Unlike the other endpoints, this returns the service's String directly instead of a
	 * Response.
	 */
	@RequestMapping(path = "/storageDatastores/{datastoreId}", method = RequestMethod.GET)
	String isStorageDatastore(@PathVariable String datastoreId) throws StorageServerException
	{
		String methodName = "isStorageDatastore";
		LOGGER.info(METHOD_START, methodName);
		return datastoreService.isStoraageDatastore(datastoreId);
	}
	
	@RequestMapping(value= "/unmount", method=RequestMethod.POST, consumes="application/json")
	Response unmountDatastore(@RequestBody DatastoreMountUnMountDTO dto){
		String methodName = "unmountDatastore";
		LOGGER.info(METHOD_START, methodName);
	    return datastoreService.unmountDatastore(dto);
	}
	
	@RequestMapping(path = "/mount", method = RequestMethod.POST, consumes = { "application/json" })
	Response mountDatastore(@RequestBody DatastoreMountUnMountDTO dto)
	{
		String methodName = "mountDatastore";
		LOGGER.info(METHOD_START, methodName);
	    return datastoreService.mountDatastore(dto);
	}

	/**
	 * Spring converts the second path segment to Boolean, so /delete/ds-1/true asks for the volume
	 * to be deleted as well.
	 */
	@RequestMapping(path = "/delete/{datastoreID}/{volumeToBeDeleted}", method = RequestMethod.DELETE)
	Response deleteDatastore(@PathVariable("datastoreID") String datastoreID,
			@PathVariable("volumeToBeDeleted") Boolean volumeToBeDeleted) throws StorageServerException
	{
		String methodName = "deleteDatastore";
		LOGGER.info(METHOD_START, methodName);
		DatastoreDeleteDTO datastoreDeleteDTO = new DatastoreDeleteDTO();
		// Only the datastore ID is trimmed, so an encoded leading or trailing space in that
		// segment does not reach the service.
		datastoreDeleteDTO.setDatastoreID(datastoreID.trim());
		datastoreDeleteDTO.setDeleteVolume(volumeToBeDeleted);

		return datastoreService.deleteDatastore(datastoreDeleteDTO);
	}
	
	@RequestMapping(path = "/validateHostDiscovery", method = RequestMethod.POST, consumes = {"application/json" })
	Response validateHost(@RequestBody DatastoreMountUnMountDTO dto) throws StorageServerException
	{
		String methodName = "validateHost";
		LOGGER.info(METHOD_START, methodName);
		return datastoreService.validateHostDiscovery(dto);
	}
	
	@RequestMapping(path = "/details/{datastoreId}", method = RequestMethod.GET, consumes = { "application/json" })
	Response getDatastoreDetailsForEdit(@PathVariable String datastoreId) throws StorageServerException
	{
		String methodName = "getDatastoreDetailsForEdit";
		// Logged at debug rather than info, so this start message does not appear when logging
		// runs at info level.
		LOGGER.debug(METHOD_START, methodName);
		return datastoreService.getDatastoreDetailsForEdit(datastoreId);
	}
	
	@RequestMapping(path = "/expand", method = RequestMethod.POST, consumes = { "application/json" })
	Response expandDatastore(@RequestBody DatastoreExpandDTO datastoreExpandDTO) throws StorageServerException
	{
		String methodName = "expandDatastore";
		LOGGER.info(METHOD_START, methodName);
		return datastoreService.expandDatastore(datastoreExpandDTO);
	}
	
	/**
	 * Applies only to exceptions thrown from this controller's endpoints. For error code E01 and
	 * message "Pool not found", the message reads "ERROR: [E01] Pool not found", and it is sent
	 * with HTTP 200.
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
