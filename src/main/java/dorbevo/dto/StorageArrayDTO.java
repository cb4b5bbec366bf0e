/*
 * Carries a discovered array to the UI: its database id, user name, address family, every
 * controller address in one list, and the health, name, hardware version and capacities it
 * reports. Unlike the StorageArray entity, it has no password field, and it keeps controller
 * addresses as a list rather than as separate A and B fields.
 */
package dorbevo.dto;

import java.util.List;

/**
 * A discovered storage array with the details its controllers report; the capacities are display texts.
 */
public class StorageArrayDTO {

	private Long id;

	private String username;

	/**
	 * Under JavaBeans naming, the accessors isIsIPv6 and setIsIPv6 give the property name isIPv6;
	 * renaming them changes the JSON field the UI reads.
	 */
	private boolean isIPv6;

	/**
	 * The addresses stay in the order the caller puts them in the list.
	 */
	private List<String> controllerIP;

	private String health;

	private String systemName;

	private String hardwareVersion;

	/**
	 * Both capacities are display texts, so free and total cannot be compared without parsing.
	 */
	private String totalCapacity;

	private String freeCapacity;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isIsIPv6() {
		return isIPv6;
	}

	public void setIsIPv6(boolean isIPv6) {
		this.isIPv6 = isIPv6;
	}

	public List<String> getControllerIP() {
		return controllerIP;
	}

	public void setControllerIP(List<String> controllerIP) {
		this.controllerIP = controllerIP;
	}

	public String getHealth() {
		return health;
	}

	public void setHealth(String health) {
		this.health = health;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getTotalCapacity() {
		return totalCapacity;
	}

	public void setTotalCapacity(String totalCapacity) {
		this.totalCapacity = totalCapacity;
	}

	public String getFreeCapacity() {
		return freeCapacity;
	}

	public void setFreeCapacity(String freeCapacity) {
		this.freeCapacity = freeCapacity;
	}
}
