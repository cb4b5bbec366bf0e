/*
 * Describes one array that the UI offers for a new datastore: its id, its two controller
 * addresses, its name and the set of protocols a datastore can use on it.
 */
package dorbevo.dto;

import java.util.Set;

/**
 * A storage array offered for a new datastore, with the protocols (iscsi, fc, sas) its ports serve.
 */
public class StorageArrayForDSDTO {

	/**
	 * The array's database id, which a datastore request sends back as storageServerId.
	 */
	private Long id;

	private String controllerIPA;

	private String controllerIPB;

	private String systemName;

	/**
	 * Each protocol appears at most once, since this is a Set; its order in JSON follows whichever
	 * Set the caller supplies.
	 */
	private Set<String> protocols;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getControllerIPA() {
		return controllerIPA;
	}

	public void setControllerIPA(String controllerIPA) {
		this.controllerIPA = controllerIPA;
	}

	public String getControllerIPB() {
		return controllerIPB;
	}

	public void setControllerIPB(String controllerIPB) {
		this.controllerIPB = controllerIPB;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public Set<String> getProtocols() {
		return protocols;
	}

	public void setProtocols(Set<String> protocols) {
		this.protocols = protocols;
	}
}
