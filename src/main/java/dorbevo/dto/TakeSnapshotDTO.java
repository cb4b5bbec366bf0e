/*
 * Carries a snapshot request from the UI: which array to ask, which volume to copy, the name for
 * the copy and the vCenter id of the datastore on that volume.
 */
package dorbevo.dto;

/**
 * A request for an array snapshot of a datastore's volume.
 */
public class TakeSnapshotDTO {

	private String controllerIP;

	private String volumeName;

	/**
	 * The name of the new copy; a later datastore request can use it as existingVolumeName.
	 */
	private String snapName;

	private String datastoreId;

	public String getControllerIP() {
		return controllerIP;
	}

	public void setControllerIP(String controllerIP) {
		this.controllerIP = controllerIP;
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public String getSnapName() {
		return snapName;
	}

	public void setSnapName(String snapName) {
		this.snapName = snapName;
	}

	public String getDatastoreId() {
		return datastoreId;
	}

	public void setDatastoreId(String datastoreId) {
		this.datastoreId = datastoreId;
	}
}
