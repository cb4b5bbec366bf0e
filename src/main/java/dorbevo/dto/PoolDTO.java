/*
 * Carries one storage pool to the UI: its name, serial number, storage type, three usage
 * thresholds, health, total and free size and RAID types. Every field is a String set and read
 * through plain accessors, and nothing here converts or checks them.
 */
package dorbevo.dto;

/**
 * A storage pool of an array; sizes and thresholds are display texts.
 */
public class PoolDTO {

	private String name;

	private String serialNumber;

	private String storageType;

	/**
	 * The three thresholds are text, so comparing them needs parsing first; nothing in this class
	 * checks that low, middle and high rise in that order.
	 */
	private String lowThreshold;

	private String middleThreshold;

	private String highThreshold;

	private String health;

	/**
	 * totalSize and freeCapacity are both text, so the used space cannot be worked out by
	 * subtraction without parsing each one first.
	 */
	private String totalSize;

	private String freeCapacity;

	/**
	 * A single String, not a list, even though the name is plural.
	 */
	private String raidTypes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	public String getLowThreshold() {
		return lowThreshold;
	}

	public void setLowThreshold(String lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public String getMiddleThreshold() {
		return middleThreshold;
	}

	public void setMiddleThreshold(String middleThreshold) {
		this.middleThreshold = middleThreshold;
	}

	public String getHighThreshold() {
		return highThreshold;
	}

	public void setHighThreshold(String highThreshold) {
		this.highThreshold = highThreshold;
	}

	public String getHealth() {
		return health;
	}

	public void setHealth(String health) {
		this.health = health;
	}

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getFreeCapacity() {
		return freeCapacity;
	}

	public void setFreeCapacity(String freeCapacity) {
		this.freeCapacity = freeCapacity;
	}

	public String getRaidTypes() {
		return raidTypes;
	}

	public void setRaidTypes(String raidTypes) {
		this.raidTypes = raidTypes;
	}
}
