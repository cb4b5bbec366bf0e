// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the vim25 library class, which extends DynamicData, this stub implements Serializable
 * directly and so carries no dynamic type or dynamic properties.
 */
public class ExtensionServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String url;
    protected Description description;
    protected String company;
    protected String type;
    protected List<String> adminEmail;
    protected String serverThumbprint;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description value) {
        this.description = value;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String value) {
        this.company = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public List<String> getAdminEmail() {
        if (adminEmail == null) {
            adminEmail = new ArrayList<>();
        }
        return adminEmail;
    }

    public String getServerThumbprint() {
        return serverThumbprint;
    }

    public void setServerThumbprint(String value) {
        this.serverThumbprint = value;
    }
}
