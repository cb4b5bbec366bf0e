// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Unlike the vim25 library class, which extends DynamicData, this stub implements Serializable
 * directly, so it carries no dynamic type or dynamic property list, and code that reads those
 * inherited members compiles only against the library.
 */
public class Extension implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Description description;
    protected String key;
    protected String company;
    protected String type;
    protected String version;
    protected List<ExtensionServerInfo> server;
    protected List<ExtensionClientInfo> client;
    protected List<ExtensionTaskTypeInfo> taskList;
    protected List<ExtensionEventTypeInfo> eventList;
    protected List<ExtensionResourceInfo> resourceList;
    protected XMLGregorianCalendar lastHeartbeatTime;
    protected List<ExtensionPrivilegeInfo> privilegeList;

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description value) {
        this.description = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<ExtensionServerInfo> getServer() {
        if (server == null) {
            server = new ArrayList<>();
        }
        return server;
    }

    public List<ExtensionClientInfo> getClient() {
        if (client == null) {
            client = new ArrayList<>();
        }
        return client;
    }

    public List<ExtensionTaskTypeInfo> getTaskList() {
        if (taskList == null) {
            taskList = new ArrayList<>();
        }
        return taskList;
    }

    public List<ExtensionEventTypeInfo> getEventList() {
        if (eventList == null) {
            eventList = new ArrayList<>();
        }
        return eventList;
    }

    public List<ExtensionResourceInfo> getResourceList() {
        if (resourceList == null) {
            resourceList = new ArrayList<>();
        }
        return resourceList;
    }

    public XMLGregorianCalendar getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public void setLastHeartbeatTime(XMLGregorianCalendar value) {
        this.lastHeartbeatTime = value;
    }

    public List<ExtensionPrivilegeInfo> getPrivilegeList() {
        if (privilegeList == null) {
            privilegeList = new ArrayList<>();
        }
        return privilegeList;
    }
}
