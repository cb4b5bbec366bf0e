/*
 * Exposes REST endpoints for listing, taking and deleting storage-array snapshots of datastores,
 * and for validating and creating clones of them. Six of the seven handlers first load every
 * StorageArray through storageArrayService.getAll(). They pass that list, with the request data,
 * to snapshotManagementService. The snapshot list and volume lookups wrap the service result in a
 * success Response here, while the other handlers return the service's Response as it is. A
 * StorageServerException thrown by any handler is turned into a FAIL Response by the handler at
 * the end of the class.
 */
package dorbevo.controller;

import java.util.List;
import java.util.concurrent.ExecutionException;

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

import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.Response;
import dorbevo.dto.SnapshotDTO;
import dorbevo.dto.Status;
import dorbevo.dto.TakeSnapshotDTO;
import dorbevo.entity.StorageArray;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.StorageArrayService;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;

@RestController
public class SnapshotManagementController {
	@Autowired @Lazy
	SnapshotManagementService snapshotManagementService;

	@Autowired @Lazy
	StorageArrayService storageArrayService;

	/**
	 * Spring matches this mapping only when the request's Content-Type is application/json, even
	 * for a GET with no body, and the same holds for every mapping here. SUCCESS is set only after
	 * the service returns; an exception skips it and leaves the Response unreturned.
	 */
	@RequestMapping(path = "/snapshots/datastoreID/{datastoreID}", method = RequestMethod.GET, consumes = "application/json")
	Response getSnaphots(@PathVariable String datastoreID) throws VCenterPropertyFetchException, StorageServerException{
		Response response = new Response();
		// The full list of arrays goes to the service with the datastore ID, and this controller
		// does no filtering of its own.
		List<StorageArray> storageArrays = storageArrayService.getAll();
		List<SnapshotDTO> snapshotDTOs = snapshotManagementService.getSnaphots(datastoreID, storageArrays);
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(snapshotDTOs);
		response.setReturnMessage("got.snapshots");
		return response;
	}

	/**
	 * Wraps the service's TakeSnapshotDTO for the datastore in a success Response whose message
	 * key is got.volume.name.
	 */
	@RequestMapping(path = "/volume/datastoreID/{datastoreID}", method = RequestMethod.GET, consumes = "application/json")
	Response getVolumeNameForDatastore(@PathVariable String datastoreID) throws VCenterPropertyFetchException, StorageServerException{
		Response response = new Response();
		List<StorageArray> storageArrays = storageArrayService.getAll();
		TakeSnapshotDTO takeSnapshotDTO = snapshotManagementService.getVolumeNameForDatastore(datastoreID, storageArrays);
		response.setStatus(Status.SUCCESS);
		response.setReturnObject(takeSnapshotDTO);
		response.setReturnMessage("got.volume.name");
		return response;
	}

	/**
	 * quiesceVMsonDatastore runs first with the body's datastore ID, and an exception from it ends
	 * the request before takeSnapshot is called. Unlike the other handlers, this one loads no
	 * array list, and the service builds the whole Response.
	 */
	@RequestMapping(path = "/snapshot", method = RequestMethod.POST, consumes = "application/json")
	Response takeSnapshot(@RequestBody TakeSnapshotDTO takeSnapshotDTO) throws VCenterPropertyFetchException, InterruptedException, ExecutionException, StorageServerException{
		snapshotManagementService.quiesceVMsonDatastore(takeSnapshotDTO.getDatastoreId());
		return snapshotManagementService.takeSnapshot(takeSnapshotDTO);
	}

	/**
	 * Both path variables are required, and the service's Response is returned unchanged.
	 */
	@RequestMapping(path = "/snapshot/{snapshotName}/datastoreID/{datastoreID}", method = RequestMethod.DELETE, consumes = "application/json")
	Response deleteSnapshot(@PathVariable String snapshotName, @PathVariable String datastoreID) throws VCenterPropertyFetchException, StorageServerException{
		List<StorageArray> storageArrays = storageArrayService.getAll();
		return snapshotManagementService.deleteSnapshot(snapshotName, datastoreID, storageArrays);
	}

	@RequestMapping(path = "/cloneSnapshot", method = RequestMethod.POST, consumes = "application/json")
	Response cloneSnapshot(@RequestBody CloneSnapshotDTO cloneSnapshotDTO) throws VCenterPropertyFetchException, StorageServerException{
		List<StorageArray> storageArrays = storageArrayService.getAll();
		return snapshotManagementService.cloneSnapshot(cloneSnapshotDTO, storageArrays);
	}

	/**
	 * Any exception from the service, including StorageServerException, is caught here. It becomes
	 * a FAIL Response whose message is the FAILED_TO_VALIDATE_DATASTORE_REQUEST code. As a result,
	 * only a failure in getAll() reaches the class-level handler.
	 */
	@RequestMapping(path = "/cloneSnapshot/validate", method = RequestMethod.POST, consumes = "application/json")
	Response validateCloneSnapshot(@RequestBody CloneSnapshotDTO cloneSnapshotDTO) throws StorageServerException{
		List<StorageArray> storageArrays = storageArrayService.getAll();
		// This default FAIL Response is always replaced: either the try assigns the service's
		// result, or the catch returns early.
		Response response = new Response();
		try{
			response = snapshotManagementService.validateCloneSnapshot(cloneSnapshotDTO, storageArrays);
		}catch(Exception e){
			return new Response(Status.FAIL, VCPStatusAndErrorCodes.FAILED_TO_VALIDATE_DATASTORE_REQUEST.getStatusOrErrorCode(), null);
		}
		return response;
	}

	@RequestMapping(path = "/snapshot-clone-details/{datastoreID}", method = RequestMethod.GET, consumes = "application/json")
	Response getPoolDetailsForCloneDS(@PathVariable String datastoreID) throws VCenterPropertyFetchException, StorageServerException{
		List<StorageArray> storageArrays = storageArrayService.getAll();
		return snapshotManagementService.getPoolDetailsForCloneDS(datastoreID, storageArrays);
	}

	/**
	 * Handles StorageServerException thrown by this controller's handlers. The reply still carries
	 * HTTP 200, so failure shows only in the body's FAIL status and message. With error code E42
	 * and message timeout, the message reads ERROR: [E42] timeout. A null code or message prints
	 * as null.
	 */
	@ExceptionHandler(StorageServerException.class)
	public ResponseEntity<Response> handleStorageServerException(StorageServerException ex) {
		String message = ex.getMessage();
		String errorCode = ex.getErrorCode();
		Response returnResponse = new Response();
		returnResponse.setStatus(Status.FAIL);
		returnResponse.setReturnMessage("ERROR: [" + errorCode + "]" + " " + message);
		return new ResponseEntity<Response>(returnResponse, HttpStatus.OK);
	}
}
