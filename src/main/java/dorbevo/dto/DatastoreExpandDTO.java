/*
 * Carries a datastore expansion request: the datastore, its volume and storage ID, its NAA value,
 * the amount to grow by and that amount's unit.
 */
package dorbevo.dto;

public class DatastoreExpandDTO {
	private String datastoreId;
	private String storageIdForVolume;
	private String volumeName;
	/**
	 * This is the amount to add, not the new total, and as a primitive double it is 0.0 when
	 * unset. For 50 with unit GB, the request asks for 50 GB more.
	 */
	private double datastoreSizeToIncrease;
	private String datastoreSizeUnit;
	private String datastoreNAA;
	
	public String getDatastoreId() {
		return datastoreId;
	}
	public void setDatastoreId(String datastoreId) {
		this.datastoreId = datastoreId;
	}
	public String getStorageIdForVolume() {
		return storageIdForVolume;
	}
	public void setStorageIdForVolume(String storageIdForVolume) {
		this.storageIdForVolume = storageIdForVolume;
	}
	public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	public String getDatastoreSizeUnit() {
		return datastoreSizeUnit;
	}
	public void setDatastoreSizeUnit(String datastoreSizeUnit) {
		this.datastoreSizeUnit = datastoreSizeUnit;
	}
	public double getDatastoreSizeToIncrease() {
		return datastoreSizeToIncrease;
	}
	public void setDatastoreSizeToIncrease(double datastoreSizeToIncrease) {
		this.datastoreSizeToIncrease = datastoreSizeToIncrease;
	}
	public String getDatastoreNAA() {
		return datastoreNAA;
	}
	public void setDatastoreNAA(String datastoreNAA) {
		this.datastoreNAA = datastoreNAA;
	}
	@Override
	public String toString() {
		// Prints every field except datastoreNAA, under the label DatastoreEditDTO. String
		// concatenation renders unset text fields as null.
		return "DatastoreEditDTO{" +
				"datastoreId=" + datastoreId +
				", storageIdForVolume=" + storageIdForVolume +
				", volumeName=" + volumeName +
				", datastoreSizeToIncrease=" + datastoreSizeToIncrease +
				", datastoreSizeUnit=" + datastoreSizeUnit +
				'}';
	}
}
