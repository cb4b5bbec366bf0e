/*
 * Describes a storage pool by name, percent used and free size. All three are strings, stored as
 * given with no parsing or units.
 */
package dorbevo.dto;

public class PoolForDSDTO {
	private String name;
	private String percentUsed;
	private String freeSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPercentUsed() {
		return percentUsed;
	}

	public void setPercentUsed(String percentUsed) {
		this.percentUsed = percentUsed;
	}

	public String getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(String freeSize) {
		this.freeSize = freeSize;
	}


}
