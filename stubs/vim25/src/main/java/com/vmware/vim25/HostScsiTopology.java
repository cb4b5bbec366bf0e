// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostScsiTopology implements Serializable {

    private static final long serialVersionUID = 1L;

    protected List<HostScsiTopologyInterface> adapter;

    public List<HostScsiTopologyInterface> getAdapter() {
        if (adapter == null) {
            adapter = new ArrayList<>();
        }
        return adapter;
    }
}
