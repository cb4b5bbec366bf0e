/*
 * Describes a volume on a controller: its pool, name, size with the size's unit and its LUN.
 */
package dorbevo.dto;

public class VolumeDTO{

	private String controllerIP;

	private String pool;

	private String volumeName;

	/**
	 * The unit travels separately, as text in volumeUnit.
	 */
	private double volumeSize;// size of volume being created
	private String volumeUnit;// size unit of volume being created
	/**
	 * Primitive long, so it reads 0 when unset.
	 */
	private long lun;


	/**
	 * This nested enum, with values A and B, is a type apart from the String field pool above.
	 * setPool accepts any string and does not check it against the enum.
	 */
	public enum pool {
		A, B
	}

	/**
	 * Also used as the type of DatastoreDTO.unit.
	 */
	public enum StorageSize {
		GB, TB
	}

	public String getControllerIP() {
		return controllerIP;
	}
	public void setControllerIP(String controllerIP) {
		this.controllerIP = controllerIP;
	}
	public String getPool() {
		return pool;
	}
	public void setPool(String pool) {
		this.pool = pool;
	}
	public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}
	public double getVolumeSize() {
		return volumeSize;
	}
	public void setVolumeSize(double volumeSize) {
		this.volumeSize = volumeSize;
	}
	public String getVolumeUnit() {
		return volumeUnit;
	}
	public void setVolumeUnit(String volumeUnit) {
		this.volumeUnit = volumeUnit;
	}
	public long getLun() {
		return lun;
	}
	public void setLun(long lun) {
		this.lun = lun;
	}

	

}
