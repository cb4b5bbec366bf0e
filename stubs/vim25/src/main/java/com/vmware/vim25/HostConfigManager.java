// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostConfigManager implements Serializable {

    private static final long serialVersionUID = 1L;

    protected ManagedObjectReference storageSystem;
    protected ManagedObjectReference datastoreSystem;

    public ManagedObjectReference getStorageSystem() {
        return storageSystem;
    }

    public void setStorageSystem(ManagedObjectReference value) {
        this.storageSystem = value;
    }

    public ManagedObjectReference getDatastoreSystem() {
        return datastoreSystem;
    }

    public void setDatastoreSystem(ManagedObjectReference value) {
        this.datastoreSystem = value;
    }
}
