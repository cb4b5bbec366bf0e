/*
 * Describes one snapshot by its name, its volume and its time stamp, which is kept as a string
 * with no format enforced here.
 */
package dorbevo.dto;

public class SnapshotDTO {
	private String snapshotName;
	private String volumeName;
	private String timeStamp;
	public String getSnapshotName() {
		return snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
	public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

}
