/*
 * Discovers new storage arrays and gathers live details for arrays that are already stored.
 * getAllDiscoveredArray submits one GetDiscoveryDetails task per selected array to a pool of five
 * threads, and each task runs four REST queries against the array's controller address on its own
 * pool of three threads, then fills a DTO from the replies. discoverArray logs in to a new
 * address, builds an entity from the controller and system replies, and saves it. Every REST query
 * except the login goes through getStorageResponse.
 */
package dorbevo.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import dorbevo.dto.DiscoveryDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.StorageArrayDTO;
import dorbevo.entity.StorageArray;
import dorbevo.factory.RequestBuilder;
import dorbevo.factory.StorageArrayFactory;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.DiscoveryService;
import dorbevo.service.LoginService;
import dorbevo.service.RestClientService;
import dorbevo.service.StorageArrayService;
import dorbevo.util.AddressUtil;
import dorbevo.util.AesUtil;
import dorbevo.vmware.exception.StorageServerException;

@Service
public class DiscoveryServiceImpl implements DiscoveryService {

	private final Logger LOGGER = LoggerFactory.getLogger(DiscoveryServiceImpl.class);

	@Autowired @Lazy
	StorageArrayService storageArrayService;

	@Autowired @Lazy
	StorageArrayFactory storageArrayFactory;

	@Autowired @Lazy
	RequestBuilder requestBuilder;

	@Autowired
	RestClientService restClientService;

	@Autowired
	LoginService loginService;

	@Override
	public Response getAllDiscoveredArray(List<Long> arrayIdList) throws StorageServerException, InterruptedException {
		Response response = new Response();
		// An empty id list selects every stored array, while a non-empty list keeps only the
		// arrays whose ids appear in it.
		Boolean isForMapped = !arrayIdList.isEmpty();
		List<StorageArray> storageArrays = storageArrayService.getAll();
		List<StorageArrayDTO> arrayDTOs = new ArrayList<>();
		List<Future<StorageArrayDTO>> discoveryDetailsFuture = new ArrayList<>();
		// A new pool is made on each call, and the shutdown below lets the submitted tasks finish
		// while refusing new ones.
		ExecutorService executorService = Executors.newFixedThreadPool(5);
		if (isForMapped) {
			for (StorageArray storageArray : storageArrays) {
				if (arrayIdList.contains(storageArray.getId())) {
					GetDiscoveryDetails discoveryDetails = new GetDiscoveryDetails(storageArray);
					discoveryDetailsFuture.add(executorService.submit(discoveryDetails));
				}
			}
		} else {
			for (StorageArray storageArray : storageArrays) {
				GetDiscoveryDetails discoveryDetails = new GetDiscoveryDetails(storageArray);
				discoveryDetailsFuture.add(executorService.submit(discoveryDetails));
			}
		}
		executorService.shutdown();
		// Results are collected in submission order, and each get blocks until its array's task
		// ends.
		for (Future<StorageArrayDTO> future : discoveryDetailsFuture) {
			try {
				arrayDTOs.add(future.get());
			} catch (ExecutionException ex) {
				LOGGER.error("Exception while fetching storage details-{}", ex.getMessage());
				if (ex.getCause() instanceof StorageServerException) {
					throw (StorageServerException) ex.getCause();
				}
			} catch (InterruptedException ex) {
				LOGGER.error("Exception while fetching storage details-{}", ex.getMessage());
				throw ex;
			}
		}
		response.setStatus(Status.SUCCESS);
		// When no DTO was gathered, the status is still SUCCESS but no return object or message is
		// set.
		if (!arrayDTOs.isEmpty()) {
			response.setReturnObject(arrayDTOs);
			response.setReturnMessage("discovery.arrays");
		}
		return response;
	}

	@Override
	public Response discoverArray(DiscoveryDTO discoveryDTO) throws StorageServerException {
		Response response = new Response();
		LOGGER.info("Dscovering the Storage Array: {}", discoveryDTO.getStorageArrayIP());
		boolean isIPV6 = false;
		String ipAddress = discoveryDTO.getStorageArrayIP();
		// An IPv6 literal is wrapped in brackets, so "fe80::1" becomes "[fe80::1]". The bracketed
		// form is then used for the duplicate check, the login and both queries.
		if (AddressUtil.isIPv6Address(discoveryDTO.getStorageArrayIP())) {
			isIPV6 = true;
			ipAddress = "["+ipAddress+"]";
		}
		boolean isDiscovered = storageArrayService.isStorageDiscovered(ipAddress);
		if (!isDiscovered) {
			// The password arrives AES-encrypted and is decrypted just for the login, whose result
			// replaces the response built above.
			response = loginService.sendLoginRequest(ipAddress, discoveryDTO.getUsername(),
					AesUtil.decrypt(discoveryDTO.getPassword()), String.class, RootResponse.class);
			// If the login result is null or not SUCCESS, that result is returned unchanged and
			// nothing is stored.
			if (response != null && response.getStatus() == Status.SUCCESS) {
				// Each factory call receives the entity from the previous step and returns the one
				// carried forward, so the discovery data is applied first, then the controller
				// reply, then the system reply.
				StorageArray array = storageArrayFactory.getStorageArrayEntityByDiscovery(discoveryDTO);
				// Data sent from Controller 
				array = storageArrayFactory.getEntityFromResponseController(
						getStorageResponse(ipAddress, requestBuilder.getControllerData()), array);
				// Data sent from System
				array = storageArrayFactory.getEntityFromResponseSystem(
						getStorageResponse(ipAddress, requestBuilder.getSystemData()), array);
				storageArrayService.addArray(array);
				response.setStatus(Status.SUCCESS);
				response.setReturnMessage("discovery.successful");
			}
		} else {
			// An address already stored is neither contacted nor added again.
			response.setReturnMessage("storage.already.discovered");
		}
		return response;
	}

	private RootResponse getStorageResponse(String storageIP, List<RequestParameter> parameters)
			throws StorageServerException {
		return restClientService.sendRequest(storageIP, String.class, RootResponse.class, parameters);
	}

	/**
	 * Non-static inner task, so it uses the outer service's factory, request builder and array
	 * service.
	 */
	class GetDiscoveryDetails implements Callable<StorageArrayDTO> {

		private final StorageArray storageArray;

		public GetDiscoveryDetails(StorageArray storageArray) {
			super();
			this.storageArray = storageArray;
		}

		@Override
		public StorageArrayDTO call() throws StorageServerException {
			LOGGER.info("START --> Fetching Details for storage arrray - {} - Thread - {}", storageArray.getId(), Thread.currentThread().getName());
			StorageArrayDTO dto = new StorageArrayDTO();
			// The IPv6 flag is copied before the factory maps the remaining entity fields.
			dto.setIsIPv6(storageArray.isIsIPv6());
			storageArrayFactory.getDTOFromEntity(storageArray, dto);

			// All four queries target the controller A address.
			Callable<RootResponse> controllerData = () -> getStorageResponse(storageArray.getControllerIPA(),
					requestBuilder.getControllerData());
			Callable<RootResponse> systemData = () -> getStorageResponse(storageArray.getControllerIPA(),
					requestBuilder.getSystemData());
			Callable<RootResponse> systemVersion = () -> getStorageResponse(storageArray.getControllerIPA(),
					requestBuilder.getSystemVersion());
			Callable<RootResponse> poolData = () -> getStorageResponse(storageArray.getControllerIPA(), 
					requestBuilder.getPoolsData());

			List<Future<RootResponse>> futureList = new ArrayList<>();
			// Four tasks share three threads, so the fourth waits until one thread is free.
			ExecutorService executorService = Executors.newFixedThreadPool(3);
			futureList.add(executorService.submit(controllerData));
			futureList.add(executorService.submit(systemData));
			futureList.add(executorService.submit(systemVersion));
			futureList.add(executorService.submit(poolData));
			executorService.shutdown();
			try {
				// Indexes 0 to 3 follow the submission order: controller, system, version, pools.
				// A failing get skips the setters after it, so if the version query fails,
				// controller and system data are set, pool data is not, and the partly filled DTO
				// is still returned.
				storageArrayFactory.setDTOFromResponseController(futureList.get(0).get(), dto);
				storageArrayFactory.setDTOFromSystem(futureList.get(1).get(), dto);
				storageArrayFactory.setSystemHardwareVersion(futureList.get(2).get(), dto);
				storageArrayFactory.setDTOFromResponsePools(futureList.get(3).get(), dto);
			} catch (InterruptedException ex) {
				LOGGER.error("ERROR: Threas {} interrupted", Thread.currentThread().getName());
				LOGGER.error((ex.getCause() != null) ? ex.getCause().getMessage() : ex.getMessage());
				// Restores the interrupt flag that get cleared, so the thread running this task
				// still sees the interruption.
				Thread.currentThread().interrupt();
			} catch (ExecutionException ex) {
				LOGGER.error("ERROR --> Fetching Controller/System/Version/Pool details for storage arrray - {} - Thread - {}", storageArray.getControllerIPA(), Thread.currentThread().getName());
				LOGGER.error((ex.getCause() != null) ? ex.getCause().getMessage() : ex.getMessage());
			}
			// When the reported system name differs from the stored one, ignoring case, the entity
			// is updated and persisted.
			if (!dto.getSystemName().equalsIgnoreCase(storageArray.getSystemName())) {
				storageArray.setSystemName(dto.getSystemName());
				storageArrayService.updateArray(storageArray);
			}
			LOGGER.info("END --> Fetching Details for storage arrray - {} - Thread - {}", storageArray.getId(), Thread.currentThread().getName());
			return dto;
		}
	}
}
