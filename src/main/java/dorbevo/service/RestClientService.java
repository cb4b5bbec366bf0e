package dorbevo.service;

import java.util.List;

import org.springframework.stereotype.Service;

import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.vmware.exception.StorageServerException;

/**
 * RestClientService Interface
 *
 */
@Service
public interface RestClientService {
	<T, E> RootResponse sendRequest(String url, Class<T> responseImplClass, Class<E> errorImplClass,
			List<RequestParameter> requestParameters) throws StorageServerException;

	<T, E> RootResponse sendRequestWithBypassingStorageError(String url, Class<T> responseImplClass, Class<E> errorImplClass,
			List<RequestParameter> requestParameters) throws StorageServerException;

	
}
