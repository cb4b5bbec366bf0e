// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class ExtensionPrivilegeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String privID;
    protected String privGroupName;

    public String getPrivID() {
        return privID;
    }

    public void setPrivID(String value) {
        this.privID = value;
    }

    public String getPrivGroupName() {
        return privGroupName;
    }

    public void setPrivGroupName(String value) {
        this.privGroupName = value;
    }
}
