/*
 * Mutable holder that groups a host system's vim25 config, config manager, list summary, parent
 * reference and datastore references into one object. Each setter stores the reference it is given
 * and each getter returns that same reference. Every field is null until it is set.
 */
package dorbevo.vmware.model;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;

public class HostSystemVMware {
    private HostConfigInfo config;
    private HostConfigManager configManager;
    /**
     * References of the datastores tied to the host, wrapped in the vim25 array type.
     */
    private ArrayOfManagedObjectReference dsArrayOfMOReference;
    private HostListSummary summary;
    /**
     * Reference of the host's parent inventory object. Whatever kind of object the caller stored
     * here is returned unchanged.
     */
    private ManagedObjectReference parent;

    public HostConfigInfo getConfig() {
        return config;
    }

    public void setConfig(HostConfigInfo config) {
        this.config = config;
    }

    public HostConfigManager getConfigManager() {
        return configManager;
    }

    public void setConfigManager(HostConfigManager configManager) {
        this.configManager = configManager;
    }

    public HostListSummary getSummary() {
        return summary;
    }

    public void setSummary(HostListSummary summary) {
        this.summary = summary;
    }

    public ArrayOfManagedObjectReference getDsArrayOfMOReference() {
        return dsArrayOfMOReference;
    }

    public void setDsArrayOfMOReference(ArrayOfManagedObjectReference dsArrayOfMOReference) {
        this.dsArrayOfMOReference = dsArrayOfMOReference;
    }

    public ManagedObjectReference getParent() {
        return parent;
    }

    public void setParent(ManagedObjectReference parent) {
        this.parent = parent;
    }
}
