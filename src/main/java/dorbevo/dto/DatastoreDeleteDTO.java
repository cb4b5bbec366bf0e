/*
 * Carries the datastore to delete and whether its volume should be deleted too.
 */
package dorbevo.dto;

public class DatastoreDeleteDTO {
	private String datastoreID;
	private Boolean deleteVolume;

	public String getDatastoreID() {
		return datastoreID;
	}
	public void setDatastoreID(String datastoreID) {
		this.datastoreID = datastoreID;
	}
	/**
	 * Returns null when the flag was never set, because the field is a Boolean wrapper, and
	 * unboxing that null throws NullPointerException.
	 */
	public Boolean isDeleteVolume() {
		return deleteVolume;
	}
	public void setDeleteVolume(Boolean deleteVolume) {
		this.deleteVolume = deleteVolume;
	}

}
