// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RetrieveResult implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String token;

    protected List<ObjectContent> objects;

    public String getToken() {
        return token;
    }

    public List<ObjectContent> getObjects() {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }
}
