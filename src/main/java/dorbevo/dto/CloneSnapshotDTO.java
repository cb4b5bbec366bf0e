package dorbevo.dto;

/**
 * Request body for both /cloneSnapshot and /cloneSnapshot/validate. The snapshot is found by
 * snapshotName together with the source datastoreID.
 */
public class CloneSnapshotDTO {

	private String snapshotName; // Snapshot Name from storage array
	private String datastoreID; // datastore ID of an existing datastore
	private String newDatastoreName; // name of the new datastore clone that will be cloned from existing datastore.
	private String controllerIP; // IP of the controller
	/**
	 * pool and cloneType are free strings. No value is checked here.
	 */
	private String pool;
	private String cloneType;

	public String getControllerIP() {
		return controllerIP;
	}

	public void setControllerIP(String controllerIP) {
		this.controllerIP = controllerIP;
	}

	public String getSnapshotName() {
		return snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
	public String getDatastoreID() {
		return datastoreID;
	}
	public void setDatastoreID(String datastoreID) {
		this.datastoreID = datastoreID;
	}
	public String getNewDatastoreName() {
		return newDatastoreName;
	}
	public void setNewDatastoreName(String newDatastoreName) {
		this.newDatastoreName = newDatastoreName;
	}
	public String getCloneType() {
		return cloneType;
	}
	public void setCloneType(String cloneType) {
		this.cloneType = cloneType;
	}
	public String getPool() {
		return pool;
	}
	public void setPool(String pool) {
		this.pool = pool;
	}

}
