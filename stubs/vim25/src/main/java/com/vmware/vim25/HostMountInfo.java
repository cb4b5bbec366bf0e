// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostMountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Boolean mounted;
    protected Boolean accessible;

    public Boolean isMounted() {
        return mounted;
    }

    public void setMounted(Boolean value) {
        this.mounted = value;
    }

    public Boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(Boolean value) {
        this.accessible = value;
    }
}
