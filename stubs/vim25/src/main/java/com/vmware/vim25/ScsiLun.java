// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class ScsiLun implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String key;
    protected String uuid;
    protected String displayName;
    protected String canonicalName;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String value) {
        this.canonicalName = value;
    }
}
