/*
 * Holds a datastore's data: the target storage server, name, current and new size, protocol, hosts
 * as VCenterHostDetailsBO entries, storage pool and VMFS version. It has plain getters and setters
 * and does no checks.
 */
package dorbevo.dto;

import java.util.List;

import dorbevo.model.InitiatorProtocol;
import dorbevo.model.StoragePool;
import dorbevo.model.VMFSVersion;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;

public class DatastoreDTO {
	
	private String storageServerId;
	private String storageServerIP;
	private String datastoreName;
	/**
	 * Sizes are primitive doubles, so an unset size reads as 0.0, not null. The unit is held
	 * apart, in datastoreSizeUnit or unit.
	 */
	private double datastoreNewSize;
	private double datastoreSize;
	/**
	 * Unit, protocol and VMFS version each appear twice, once as text or an int and once as a
	 * typed value. Each setter writes only its own field, so a pair can disagree, and the caller
	 * decides which one to read.
	 */
	private String datastoreSizeUnit;
	/**
	 * The typed unit comes from VolumeDTO and is limited to GB or TB.
	 */
	private VolumeDTO.StorageSize unit;
	private String initiatorProtocol;
	private InitiatorProtocol protocol;
	private List<VCenterHostDetailsBO> hosts;
	private StoragePool pool;
	private VMFSVersion vmfs;
	/**
	 * Primitive int, so it reads 0 when never set.
	 */
	private int vmfsVersion;
	/**
	 * Kept apart from datastoreName, so the datastore and its volume on the array can have
	 * different names.
	 */
	private String existingVolumeName;

	public String getExistingVolumeName() {
		return existingVolumeName;
	}
	public void setExistingVolumeName(String existingVolumeName) {
		this.existingVolumeName = existingVolumeName;
	}
	public String getStorageServerId() {
		return storageServerId;
	}
	public void setStorageServerId(String storageServerId) {
		this.storageServerId = storageServerId;
	}
	public String getDatastoreName() {
		return datastoreName;
	}
	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}
	public double getDatastoreNewSize() {
		return datastoreNewSize;
	}
	public void setDatastoreNewSize(double datastoreNewSize) {
		this.datastoreNewSize = datastoreNewSize;
	}
	public double getDatastoreSize() {
		return datastoreSize;
	}
	public void setDatastoreSize(double datastoreSize) {
		this.datastoreSize = datastoreSize;
	}
	public String getDatastoreSizeUnit() {
		return datastoreSizeUnit;
	}
	public void setDatastoreSizeUnit(String datastoreSizeUnit) {
		this.datastoreSizeUnit = datastoreSizeUnit;
	}
	public VolumeDTO.StorageSize getUnit() {
		return unit;
	}
	public void setUnit(VolumeDTO.StorageSize unit) {
		this.unit = unit;
	}
	public String getInitiatorProtocol() {
		return initiatorProtocol;
	}
	public void setInitiatorProtocol(String initiatorProtocol) {
		this.initiatorProtocol = initiatorProtocol;
	}
	public InitiatorProtocol getProtocol() {
		return protocol;
	}
	public void setProtocol(InitiatorProtocol protocol) {
		this.protocol = protocol;
	}
	public List<VCenterHostDetailsBO> getHosts() {
		return hosts;
	}
	public void setHosts(List<VCenterHostDetailsBO> hosts) {
		this.hosts = hosts;
	}
	public String getStorageServerIP() {
		return storageServerIP;
	}
	public void setStorageServerIP(String storageServerIP) {
		this.storageServerIP = storageServerIP;
	}
	public StoragePool getPool() {
		return pool;
	}
	public void setPool(StoragePool pool) {
		this.pool = pool;
	}
	public VMFSVersion getVmfs() {
		return vmfs;
	}
	public void setVmfs(VMFSVersion vmfs) {
		this.vmfs = vmfs;
	}
	public int getVmfsVersion() {
		return vmfsVersion;
	}
	public void setVmfsVersion(int vmfsVersion) {
		this.vmfsVersion = vmfsVersion;
	}

}
