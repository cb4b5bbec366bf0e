/*
 * Mutable holder that groups a datastore's vim25 data (host mounts, info, summary and the VMs on
 * it) with a VMFS UUID string, so these can be passed around as one object. It has no logic: every
 * field is null until its setter runs, and each getter returns the stored reference itself, so
 * changes made to a returned vim25 object are visible through this holder too.
 */
package dorbevo.vmware.model;

import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;

public class DatastoreVMware {
    private ArrayOfDatastoreHostMount arrayOfDatastoreHostMount;
    private DatastoreInfo datastoreInfo;
    private DatastoreSummary datastoreSummary;
    /**
     * References of the virtual machines on the datastore, wrapped in the vim25 array type.
     */
    private ArrayOfManagedObjectReference vmArrayOfMOReference;
    /**
     * Stored as a plain String; no format check is done here.
     */
    private String vmfsUUID;

    public ArrayOfDatastoreHostMount getArrayOfDatastoreHostMount() {
        return arrayOfDatastoreHostMount;
    }

    public void setArrayOfDatastoreHostMount(ArrayOfDatastoreHostMount arrayOfDatastoreHostMount) {
        this.arrayOfDatastoreHostMount = arrayOfDatastoreHostMount;
    }

    public DatastoreInfo getDatastoreInfo() {
        return datastoreInfo;
    }

    public void setDatastoreInfo(DatastoreInfo datastoreInfo) {
        this.datastoreInfo = datastoreInfo;
    }

    public DatastoreSummary getDatastoreSummary() {
        return datastoreSummary;
    }

    public void setDatastoreSummary(DatastoreSummary datastoreSummary) {
        this.datastoreSummary = datastoreSummary;
    }

    public ArrayOfManagedObjectReference getVmArrayOfMOReference() {
        return vmArrayOfMOReference;
    }

    public void setVmArrayOfMOReference(ArrayOfManagedObjectReference vmArrayOfMOReference) {
        this.vmArrayOfMOReference = vmArrayOfMOReference;
    }

    public String getVmfsUUID() {
        return vmfsUUID;
    }

    public void setVmfsUUID(String vmfsUUID) {
        this.vmfsUUID = vmfsUUID;
    }
}
