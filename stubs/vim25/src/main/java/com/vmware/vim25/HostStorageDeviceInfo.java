// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostStorageDeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected List<HostHostBusAdapter> hostBusAdapter;
    protected List<ScsiLun> scsiLun;
    protected HostScsiTopology scsiTopology;
    protected boolean softwareInternetScsiEnabled;

    public List<HostHostBusAdapter> getHostBusAdapter() {
        if (hostBusAdapter == null) {
            hostBusAdapter = new ArrayList<>();
        }
        return hostBusAdapter;
    }

    public List<ScsiLun> getScsiLun() {
        if (scsiLun == null) {
            scsiLun = new ArrayList<>();
        }
        return scsiLun;
    }

    public HostScsiTopology getScsiTopology() {
        return scsiTopology;
    }

    public void setScsiTopology(HostScsiTopology value) {
        this.scsiTopology = value;
    }

    public boolean isSoftwareInternetScsiEnabled() {
        return softwareInternetScsiEnabled;
    }

    public void setSoftwareInternetScsiEnabled(boolean value) {
        this.softwareInternetScsiEnabled = value;
    }
}
