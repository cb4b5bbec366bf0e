/*
 * Holds one host's details read from vCenter: cluster name and id, IP address, host id and
 * version, connection state, three lists of storage adapter identifiers (iSCSI IQNs, FC WWNs,
 * serial attached WWNs) and three flags. Every field is exposed only through plain getters and
 * setters. toString prints all of them.
 */
package dorbevo.vmware.businessobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * This Entity Class contains required bo information fetched from VCenter
 * 
 *
 */

public class VCenterHostDetailsBO {
	private String clusterName;
	private String clusterID;
	private String ipAddress;
	private String hostID;
	private String hostVersion;
	/**
	 * The three adapter lists start empty rather than null, so callers can add entries through the
	 * getter without setting a list first. A setter stores the given reference in place of the
	 * default list.
	 */
	private List<String>  hostISCSIAdapterIQNs= new ArrayList<>() ;
	private List<String> hostFCAdapterWWNs = new ArrayList<>();
	private List<String> hostSerialAttachedWWNs = new ArrayList<>();
	private String connectionState;
	/**
	 * The two revert flags have different defaults: the host flag starts false and the volume flag
	 * starts true. Because they are boxed Booleans, a setter can store null, and unboxing that
	 * null at a caller throws a NullPointerException.
	 */
	private Boolean isHostRequestRevertNeeded = false;
	private Boolean isVolumeRequestRevertNeeded = true;
	/**
	 * This flag is primitive, so it reads false until it is set.
	 */
	private boolean isNewHost;
	
	
	public String getClusterName() {
		return clusterName;
	}
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}
	
	public String getClusterID() {
		return clusterID;
	}
	public void setClusterID(String clusterID) {
		this.clusterID = clusterID;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getHostID() {
		return hostID;
	}
	public void setHostID(String hostID) {
		this.hostID = hostID;
	}
	public String getHostVersion() {
		return hostVersion;
	}
	public void setHostVersion(String hostVersion) {
		this.hostVersion = hostVersion;
	}
	/**
	 * @return hostISCSIAdapterIQNs
	 */
	public List<String> getHostISCSIAdapterIQNs() {
		// Returns the held list itself, so changes made through it show up in this object and in
		// toString.
		return hostISCSIAdapterIQNs;
	}
	/**
	 * @param hostISCSIAdapterIQNs
	 */
	public void setHostISCSIAdapterIQNs(List<String> hostISCSIAdapterIQNs) {
		this.hostISCSIAdapterIQNs = hostISCSIAdapterIQNs;
	}
	/**
	 * @return hostFCAdapterWWNs
	 */
	public List<String> getHostFCAdapterWWNs() {
		return hostFCAdapterWWNs;
	}
	/**
	 * @param hostFCAdapterWWNs
	 */
	public void setHostFCAdapterWWNs(List<String> hostFCAdapterWWNs) {
		this.hostFCAdapterWWNs = hostFCAdapterWWNs;
	}
	/**
	 * @return connectionState
	 */
	public String getConnectionState() {
		return connectionState;
	}
	/**
	 * @param connectionState
	 */
	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}
	/**
	 * @return isHostRequestRevertNeeded
	 */
	public Boolean isIsHostRequestRevertNeeded() {
		return isHostRequestRevertNeeded;
	}
	/**
	 * @param isHostRequestRevertNeeded
	 */
	public void setIsHostRequestRevertNeeded(Boolean isHostRequestRevertNeeded) {
		this.isHostRequestRevertNeeded = isHostRequestRevertNeeded;
	}
	public Boolean isIsVolumeRequestRevertNeeded() {
		return isVolumeRequestRevertNeeded;
	}
	public void setIsVolumeRequestRevertNeeded(Boolean isVolumeRequestRevertNeeded) {
		this.isVolumeRequestRevertNeeded = isVolumeRequestRevertNeeded;
	}
	
	public boolean isIsNewHost() {
		return isNewHost;
	}
	public void setIsNewHost(boolean isNewHost) {
		this.isNewHost = isNewHost;
	}
	public List<String> getHostSerialAttachedWWNs() {
		return hostSerialAttachedWWNs;
	}
	public void setHostSerialAttachedWWNs(List<String> hostSerialAttachedWWNs) {
		this.hostSerialAttachedWWNs = hostSerialAttachedWWNs;
	}
	
	@Override
	public String toString() {
		// Prints every field in declaration order, and each list through its own toString, for
		// example "[iqn.a, iqn.b]".
		return "VCenterHostDetailsBO{clusterName=" + clusterName + ", clusterID=" + clusterID + ", ipAddress="
				+ ipAddress + ", hostID=" + hostID + ", hostVersion=" + hostVersion + ", hostISCSIAdapterIQNs="
				+ hostISCSIAdapterIQNs + ", hostFCAdapterWWNs=" + hostFCAdapterWWNs + ", hostSerialAttachedWWNs="
				+ hostSerialAttachedWWNs + ", connectionState=" + connectionState + ", isHostRequestRevertNeeded="
				+ isHostRequestRevertNeeded + ", isVolumeRequestRevertNeeded=" + isVolumeRequestRevertNeeded
				+ ", isNewHost=" + isNewHost + '}';
	}

}
