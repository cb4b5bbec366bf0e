// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostScsiTopologyTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    protected List<HostScsiTopologyLun> lun;
    protected HostTargetTransport transport;

    public List<HostScsiTopologyLun> getLun() {
        if (lun == null) {
            lun = new ArrayList<>();
        }
        return lun;
    }

    public HostTargetTransport getTransport() {
        return transport;
    }

    public void setTransport(HostTargetTransport value) {
        this.transport = value;
    }
}
