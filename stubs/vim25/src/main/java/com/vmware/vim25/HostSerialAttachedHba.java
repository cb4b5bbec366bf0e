// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public class HostSerialAttachedHba extends HostHostBusAdapter {

    private static final long serialVersionUID = 1L;

    protected String nodeWorldWideName;

    public String getNodeWorldWideName() {
        return nodeWorldWideName;
    }

    public void setNodeWorldWideName(String value) {
        this.nodeWorldWideName = value;
    }
}
