/*
 * Carries one disk drive of an array to the UI: serial number, slot location, health, pool, model,
 * vendor and size, all kept as text through plain getters and setters.
 */
package dorbevo.dto;

/**
 * A disk drive of an array; the size is a display text.
 */
public class DiskDTO {

	private String serialNumber;

	private String location;

	private String health;

	private String storagePool;

	private String model;

	private String vendor;

	/**
	 * The size is a String, so sorting or comparing disks by size means parsing this text first.
	 */
	private String size;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getHealth() {
		return health;
	}

	public void setHealth(String health) {
		this.health = health;
	}

	public String getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(String storagePool) {
		this.storagePool = storagePool;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
