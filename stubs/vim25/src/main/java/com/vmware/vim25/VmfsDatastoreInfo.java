// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {

    private static final long serialVersionUID = 1L;

    protected HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return vmfs;
    }

    public void setVmfs(HostVmfsVolume value) {
        this.vmfs = value;
    }
}
