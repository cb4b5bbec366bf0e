// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public class HostScsiDisk extends ScsiLun {

    private static final long serialVersionUID = 1L;

    protected HostDiskDimensionsLba capacity;
    protected String devicePath;

    public HostDiskDimensionsLba getCapacity() {
        return capacity;
    }

    public void setCapacity(HostDiskDimensionsLba value) {
        this.capacity = value;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String value) {
        this.devicePath = value;
    }
}
