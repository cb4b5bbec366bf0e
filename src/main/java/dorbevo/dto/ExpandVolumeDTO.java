/*
 * Carries a volume size increase: the amount, its unit and the storage ID, plus the volume name
 * and controller IP, which JSON does not bind.
 */
package dorbevo.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class ExpandVolumeDTO implements Serializable {

	/**
	 * A fixed serialVersionUID keeps Java-serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 9173589850422825813L;
	@JsonIgnore
	private String volumeName;// to edit a volume
	private double volumeSizeToIncrease;// increase volume size by (if user
	// wants to edit the volume)
	private String volumeSizeUnit;// size unit of the increase
	/**
	 * Primitive long, so it reads 0 when absent from the request.
	 */
	private long storageId;
	@JsonIgnore
	private String controllerIP;

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public double getVolumeSizeToIncrease() {
		return volumeSizeToIncrease;
	}

	public void setVolumeSizeToIncrease(double volumeSizeToIncrease) {
		this.volumeSizeToIncrease = volumeSizeToIncrease;
	}

	public String getVolumeSizeUnit() {
		return volumeSizeUnit;
	}

	public void setVolumeSizeUnit(String volumeSizeUnit) {
		this.volumeSizeUnit = volumeSizeUnit;
	}

	public long getStorageId() {
		return storageId;
	}

	public void setStorageId(long storageId) {
		this.storageId = storageId;
	}

	public String getControllerIP() {
		return controllerIP;
	}

	public void setControllerIP(String controllerIP) {
		this.controllerIP = controllerIP;
	}

	@Override
	public String toString() {
		// Labelled EditVolumeDTO, this leaves out controllerIP.
		return "EditVolumeDTO [volumeName=" + volumeName + ", volumeSizeToIncrease=" + volumeSizeToIncrease
				+ ", volumeSizeUnit=" + volumeSizeUnit + ", storageId=" + storageId + "]";
	}

}
