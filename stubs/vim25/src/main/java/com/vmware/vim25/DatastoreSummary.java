// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class DatastoreSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected long capacity;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long value) {
        this.capacity = value;
    }
}
