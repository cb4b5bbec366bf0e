/*
 * Holds the id, name and controller A and B addresses of the storage array that backs a
 * datastore's volume; it is filled in only through its setters.
 */
package dorbevo.dto;

/**
 * The storage array that holds a datastore's volume.
 */
public class DatastoreVolumeDTO {

	private Long storageId;

	private String storageName;

	private String controllerIPA;

	private String controllerIPB;

	public void setStorageId(Long storageId) {
		this.storageId = storageId;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	public void setControllerIPA(String controllerIPA) {
		this.controllerIPA = controllerIPA;
	}

	public void setControllerIPB(String controllerIPB) {
		this.controllerIPB = controllerIPB;
	}
}
