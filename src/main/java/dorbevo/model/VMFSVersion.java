/*
 * Maps VMFS version numbers to constants. getByVersionNumber scans values() and returns null for
 * an unlisted number such as 6.
 */
package dorbevo.model;

public enum VMFSVersion {
	VMFS5(5),
	VMFS3(3);
	
	int version;
	VMFSVersion(int version) {
		this.version = version;
	}
	
	public static VMFSVersion getByVersionNumber(int version) {
		for(VMFSVersion vmfsVersion : VMFSVersion.values()) {
			if(vmfsVersion.version == version)
				return vmfsVersion;
		}
		return null;
	}
}
