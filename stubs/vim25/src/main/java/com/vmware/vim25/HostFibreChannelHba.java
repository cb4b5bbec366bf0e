// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public class HostFibreChannelHba extends HostHostBusAdapter {

    private static final long serialVersionUID = 1L;

    protected long portWorldWideName;
    protected long nodeWorldWideName;

    public long getPortWorldWideName() {
        return portWorldWideName;
    }

    public void setPortWorldWideName(long value) {
        this.portWorldWideName = value;
    }

    public long getNodeWorldWideName() {
        return nodeWorldWideName;
    }

    public void setNodeWorldWideName(long value) {
        this.nodeWorldWideName = value;
    }
}
