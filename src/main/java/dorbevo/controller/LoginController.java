package dorbevo.controller;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import dorbevo.dto.DiscoveryDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.LoginService;
import dorbevo.service.RestClientService;
import dorbevo.vmware.exception.StorageServerException;

/**
 * <p>
 * The controller used for logging in with the provided credential to storage
 * arrays
 * </p>
 * 
 */
@RestController
@RequestMapping(path = "/storage-array")
public class LoginController {

	@Autowired
	LoginService loginService;
	@Autowired
	RestClientService restClientService;

	/**
	 * This method is used for getting login details to storage array
	 * 
	 * @param discoveryDTO
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(path = { "/login" }, method = RequestMethod.POST, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	Response login(@RequestBody DiscoveryDTO discoveryDTO) {
		return loginService.sendLoginRequest(discoveryDTO.getStorageArrayIP(), discoveryDTO.getUsername(),
				discoveryDTO.getPassword(), String.class, RootResponse.class);
	}

	/**
	 * This method is used for getting the volume details of the storage array
	 * 
	 * @param discoveryDTO
	 * @return
	 * @throws StorageServerException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(path = { "/volumes" }, method = RequestMethod.POST, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	RootResponse volumes(@RequestBody DiscoveryDTO discoveryDTO) throws StorageServerException {
		List<RequestParameter> parameters = new ArrayList<>();
		RequestParameter parameter = new RequestParameter();
		parameter.setName("show");
		parameter.setValue("volumes");
		parameters.add(parameter);
		return restClientService.sendRequest(discoveryDTO.getStorageArrayIP(), String.class, RootResponse.class,
				parameters);
	}

	/**
	 * This method is used for getting the controller details of the storage array
	 * 
	 * @param discoveryDTO
	 * @return
	 * @throws StorageServerException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@RequestMapping(path = { "/signup" }, method = RequestMethod.GET, consumes = {
			MediaType.APPLICATION_JSON_VALUE })
	RootResponse signup(@RequestBody DiscoveryDTO discoveryDTO) throws StorageServerException {
		List<RequestParameter> parameters = new ArrayList<>();
		RequestParameter parameter = new RequestParameter();
		parameter.setName("show");
		parameter.setValue("controllers");
		parameters.add(parameter);
		return restClientService.sendRequest(discoveryDTO.getStorageArrayIP(), String.class, RootResponse.class,
				parameters);
	}

	/**
	 * Returns the custom error message
	 * 
	 * @param ex
	 * @return
	 */
	@ExceptionHandler(StorageServerException.class)
	public ResponseEntity<Response> handleStorageServerException(StorageServerException ex) {
		String message = ex.getMessage();
		String errorCode = ex.getErrorCode();
		Response returnResponse = new Response();
		returnResponse.setStatus(Status.FAIL);
		returnResponse.setReturnMessage("ERROR: [" + errorCode + "] " + message);
		return new ResponseEntity<>(returnResponse, HttpStatus.OK);
	}

}
