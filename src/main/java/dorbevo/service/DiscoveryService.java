package dorbevo.service;

import java.util.List;

import org.springframework.stereotype.Service;

import dorbevo.dto.DiscoveryDTO;
import dorbevo.dto.Response;
import dorbevo.vmware.exception.StorageServerException;

@Service
public interface DiscoveryService {
	/**
	 * Declares InterruptedException, so callers must handle interruption of the waiting thread.
	 */
	Response getAllDiscoveredArray(List<Long> arrayIdList) throws StorageServerException,InterruptedException;
	
    /**
	 *@method  discoverArray	
	 * This method will be responsible for discovering the array from vc 
	 * 
	 * @param  discoveryDto
	 * @return Response
	 * @throws StorageServerException 
	 */
	Response discoverArray(DiscoveryDTO discoveryDto) throws StorageServerException;
}
