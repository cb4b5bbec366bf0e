// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExtensionResourceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String locale;
    protected String module;
    protected List<KeyValue> data;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String value) {
        this.module = value;
    }

    public List<KeyValue> getData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }
}
