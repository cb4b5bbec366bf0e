// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

/**
 * Carries only nine manager references; the vim25 ServiceContent also holds others, such as about,
 * setting and searchIndex, which this stub lacks, so code that reads them will not compile against
 * it.
 */
public class ServiceContent implements Serializable {

    private static final long serialVersionUID = 1L;

    protected ManagedObjectReference rootFolder;
    protected ManagedObjectReference propertyCollector;
    protected ManagedObjectReference viewManager;
    protected ManagedObjectReference sessionManager;
    protected ManagedObjectReference authorizationManager;
    protected ManagedObjectReference extensionManager;
    protected ManagedObjectReference taskManager;
    protected ManagedObjectReference eventManager;
    protected ManagedObjectReference alarmManager;

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(ManagedObjectReference value) {
        this.rootFolder = value;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }

    public ManagedObjectReference getViewManager() {
        return viewManager;
    }

    public void setViewManager(ManagedObjectReference value) {
        this.viewManager = value;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }

    public ManagedObjectReference getAuthorizationManager() {
        return authorizationManager;
    }

    public void setAuthorizationManager(ManagedObjectReference value) {
        this.authorizationManager = value;
    }

    public ManagedObjectReference getExtensionManager() {
        return extensionManager;
    }

    public void setExtensionManager(ManagedObjectReference value) {
        this.extensionManager = value;
    }

    public ManagedObjectReference getTaskManager() {
        return taskManager;
    }

    public void setTaskManager(ManagedObjectReference value) {
        this.taskManager = value;
    }

    public ManagedObjectReference getEventManager() {
        return eventManager;
    }

    public void setEventManager(ManagedObjectReference value) {
        this.eventManager = value;
    }

    public ManagedObjectReference getAlarmManager() {
        return alarmManager;
    }

    public void setAlarmManager(ManagedObjectReference value) {
        this.alarmManager = value;
    }
}
