package dorbevo.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import dorbevo.dto.CloneSnapshotDTO;
import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.ExpandVolumeDTO;
import dorbevo.dto.Response;
import dorbevo.dto.VolumeDTO;
import dorbevo.model.RootResponse;
import dorbevo.vmware.exception.StorageServerException;

@Service
public interface VolumeService {

	/**
	 * This method can be utilised for creating volume
	 * 
	 * @param volumeDTO
	 * @return
	 * @throws StorageServerException 
	 */
	public Response createVolume(VolumeDTO volumeDTO) throws StorageServerException;

	/**
	 * Addresses the array by IP, as the long form of mapVolume does.
	 */
	Response deleteMultipleVolumes(List<String> volumeNames, String storageArrayIP) throws StorageServerException;
	
	/**
	 * This method can be utilised for deleting volume
	 * 
	 * @param volumeDTO
	 * @return
	 * @throws StorageServerException 
	 */
	public Response deleteVolume(VolumeDTO volumeDTO) throws StorageServerException;

	/**
	 * This method can be utilised for mapping the volume
	 * 
	 * @param datastoreDTO
	 * @param isCreateDSWithExistingVolume 
	 * @return
	 * @throws StorageServerException 
	 */
	public Response mapVolume(DatastoreDTO datastoreDTO, boolean isCreateDSWithExistingVolume) throws StorageServerException;

	/**
	 * This method can be utilised for un mapping volume from host
	 * 
	 * @param datastoreDTO
	 * @param isCreateDSExistingVolume 
	 * @return
	 * @throws StorageServerException 
	 */
	public Response unMapVolume(DatastoreDTO datastoreDTO, boolean isCreateDSExistingVolume) throws StorageServerException;

	/**
	 * This overload is addressed by array IP, volume name and initiators. The DTO form above also
	 * takes isCreateDSExistingVolume.
	 */
	Response unMapVolume(String controllerIp, String volumeName, String initiators) throws StorageServerException;

	/**
	 * This method can be utilised for initiators not added to storage host mapping
	 * 
	 * @param datastoreDTO
	 * @return
	 * @throws StorageServerException 
	 * 
	 */
	Set<String> searchAddHostInitiatorsToStorage(DatastoreDTO datastoreDTO) throws StorageServerException;

	/**
	 * This method can be utilised for fetching the volume
	 * 
	 * @param volumeDTO
	 * @return Response
	 * @throws StorageServerException 
	 * 
	 */
	public Response getVolumesFromStorage(VolumeDTO volumeDTO) throws StorageServerException;

	/**
	 * This method can be utilised for fetching details of a volume
	 * 
	 * @param volumeDTO
	 * @return RootResponse
	 * @throws StorageServerException 
	 * 
	 */
	public RootResponse getVolumeDetails(VolumeDTO volumeDTO) throws StorageServerException;
	
	/**
	 * Its RootResponse result has the type validateVolume expects as its first parameter.
	 */
	public RootResponse getVolumeDetailsForValidationRequest(VolumeDTO volumeDTO) throws StorageServerException;

	/**
	 * This method can be utilised to copy volume
	 * 
	 * @param cloneSnapshotDTO
	 * @return Response
	 * @throws StorageServerException 
	 * 
	 */
	Response copyVolume(CloneSnapshotDTO cloneSnapshotDTO) throws StorageServerException;

	Response showCopyVolume(CloneSnapshotDTO cloneSnapshotDTO) throws StorageServerException;

	/**
	 * This method can be utilised for discover host mapping
	 * 
	 * @param datastoreDTO
	 * 
	 * @return Set<String> List
	 * @throws StorageServerException 
	 * 
	 */
	Set<String> getDiscoveredHostsList(DatastoreDTO datastoreDTO) throws StorageServerException;

	String getInitiatorsForVolume(String volumeName, String storageArrayIP) throws StorageServerException;

	public RootResponse getVolumeMapDetails(VolumeDTO volumeDTO) throws StorageServerException;


	
	/**
	 * initiatorProtocol is a String here, not the InitiatorProtocol enum.
	 */
	public Response mapVolume(String controllerIp, String volumeName,String newInitiators,long lunId,String initiatorProtocol) throws StorageServerException;


	Set<String> getNonMappedVolumes(String storageArrayIP) throws StorageServerException;

	/**
	 * expandVolume has two overloads. One takes a datastore expand request plus the controller
	 * IP, the other a volume expand request.
	 */
	Response expandVolume(DatastoreExpandDTO datastoreExpandDTO,String controllerIp) throws StorageServerException;

	Response expandVolume(ExpandVolumeDTO expandVolumeDTO) throws StorageServerException;

	Response validateVolume(RootResponse rootResponse, VolumeDTO volumeDTO)throws StorageServerException;


	Map<String, Set<String>> discoveredInitiatorsForVolumeMapping(DatastoreDTO datastoreDTO)throws StorageServerException;


	/**
	 * Each volume comes back as a map of string fields. arrayId is a boxed Long and can be null.
	 */
	List<Map<String, String>> getAllVolumes(Long arrayId) throws StorageServerException;

}
