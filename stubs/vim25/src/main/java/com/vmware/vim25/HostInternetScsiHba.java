// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public class HostInternetScsiHba extends HostHostBusAdapter {

    private static final long serialVersionUID = 1L;

    protected boolean isSoftwareBased;
    protected String iScsiName;

    public boolean isIsSoftwareBased() {
        return isSoftwareBased;
    }

    public void setIsSoftwareBased(boolean value) {
        this.isSoftwareBased = value;
    }

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String value) {
        this.iScsiName = value;
    }
}
