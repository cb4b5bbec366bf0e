// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostVmfsSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String volumeName;
    protected HostScsiDiskPartition extent;
    protected int majorVersion;

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String value) {
        this.volumeName = value;
    }

    public HostScsiDiskPartition getExtent() {
        return extent;
    }

    public void setExtent(HostScsiDiskPartition value) {
        this.extent = value;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int value) {
        this.majorVersion = value;
    }
}
