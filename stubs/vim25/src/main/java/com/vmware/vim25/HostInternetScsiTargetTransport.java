// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public class HostInternetScsiTargetTransport extends HostTargetTransport {

    private static final long serialVersionUID = 1L;

    protected String iScsiName;

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String value) {
        this.iScsiName = value;
    }
}
