/*
 * Names a datastore and the hosts it should be mounted on or unmounted from.
 */
package dorbevo.dto;

import java.util.List;

import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;

public class DatastoreMountUnMountDTO {
	private String datastoreID;

	private List<VCenterHostDetailsBO> hosts;

	public String getDatastoreID() {
		return datastoreID;
	}
	public void setDatastoreID(String datastoreID) {
		this.datastoreID = datastoreID;
	}
	public List<VCenterHostDetailsBO> getHosts() {
		return hosts;
	}
	public void setHosts(List<VCenterHostDetailsBO> hosts) {
		this.hosts = hosts;
	}
	@Override
	public String toString() {
		// The hosts list prints through the list's own toString, so each entry shows as its
		// VCenterHostDetailsBO text, and a null list prints as null.
		return "DatastoreMountUnMountDTO{" +
				"datastoreID=" + datastoreID +
				", hosts=" + hosts +
				'}';
	}
}
