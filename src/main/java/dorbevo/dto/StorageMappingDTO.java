/*
 * Links a datastore to its volume, with the protocol, capacity and hosts of that mapping.
 */
package dorbevo.dto;

import dorbevo.model.InitiatorProtocol;

public class StorageMappingDTO {

	private String datastoreName;
	private String volumeName;
	private InitiatorProtocol protocol;
	/**
	 * Capacity and hosts are plain strings, so any unit or host separator is whatever the producer
	 * wrote. Hosts is one string, not a list.
	 */
	private String capacity;
	private String hosts;
	public String getDatastoreName() {
		return datastoreName;
	}
	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}
	public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	public InitiatorProtocol getProtocol() {
		return protocol;
	}
	public void setProtocol(InitiatorProtocol protocol) {
		this.protocol = protocol;
	}
	public String getCapacity() {
		return capacity;
	}
	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}
	public String getHosts() {
		return hosts;
	}
	public void setHosts(String hosts) {
		this.hosts = hosts;
	}

	
	
	
}
