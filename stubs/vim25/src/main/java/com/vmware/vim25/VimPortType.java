// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.util.List;

/**
 * Unlike the vim25 VimPortType, a JAX-WS endpoint interface annotated with SOAP operation names,
 * this one has no annotations: VimPortHandler sends each method's Java name as the request, so
 * renaming a method here changes what the server is asked to run.
 */
public interface VimPortType {

    int addAuthorizationRole(ManagedObjectReference _this, String name, List<String> privIds)
            throws AlreadyExistsFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg;

    void addInternetScsiSendTargets(ManagedObjectReference _this, String iScsiHbaDevice,
            List<HostInternetScsiHbaSendTarget> targets)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference createAlarm(ManagedObjectReference _this, ManagedObjectReference entity, AlarmSpec spec)
            throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
            List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createSnapshotTask(ManagedObjectReference _this, String name, String description,
            boolean memory, boolean quiesce)
            throws FileFaultFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg,
            SnapshotFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg;

    TaskInfo createTask(ManagedObjectReference _this, ManagedObjectReference obj, String taskTypeId,
            String initiatedBy, boolean cancelable, String parentTaskKey, String activationId)
            throws RuntimeFaultFaultMsg;

    ManagedObjectReference createVmfsDatastore(ManagedObjectReference _this, VmfsDatastoreCreateSpec spec)
            throws DuplicateNameFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    ManagedObjectReference expandVmfsDatastore(ManagedObjectReference _this, ManagedObjectReference datastore,
            VmfsDatastoreExpandSpec spec) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    Extension findExtension(ManagedObjectReference _this, String extensionKey) throws RuntimeFaultFaultMsg;

    /**
     * Each throws clause changes behaviour in this stub: VimPortHandler rethrows a fault as its
     * own exception only when the method declares the matching FaultMsg class, so a fault left out
     * of the list, such as NotFound on login, arrives as a SOAPFaultException instead.
     */
    UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

    void mountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg,
            RuntimeFaultFaultMsg;

    void postEvent(ManagedObjectReference _this, Event eventToPost, TaskInfo taskInfo)
            throws InvalidEventFaultMsg, RuntimeFaultFaultMsg;

    List<HostScsiDisk> queryAvailableDisksForVmfs(ManagedObjectReference _this, ManagedObjectReference datastore)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolume(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    List<VmfsDatastoreOption> queryVmfsDatastoreCreateOptions(ManagedObjectReference _this, String devicePath,
            Integer vmfsMajorVersion) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    List<VmfsDatastoreOption> queryVmfsDatastoreExpandOptions(ManagedObjectReference _this,
            ManagedObjectReference datastore) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void refreshDatastoreStorageInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    void registerExtension(ManagedObjectReference _this, Extension extension) throws RuntimeFaultFaultMsg;

    void removeAuthorizationRole(ManagedObjectReference _this, int roleId, boolean failIfUsed)
            throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void removeDatastore(ManagedObjectReference _this, ManagedObjectReference datastore)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference removeSnapshotTask(ManagedObjectReference _this, boolean removeChildren,
            Boolean consolidate) throws RuntimeFaultFaultMsg, TaskInProgressFaultMsg;

    void renameDatastore(ManagedObjectReference _this, String newName)
            throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg;

    void rescanAllHba(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    void rescanHba(ManagedObjectReference _this, String hbaDevice)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void rescanVmfs(ManagedObjectReference _this) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference resignatureUnresolvedVmfsVolumeTask(ManagedObjectReference _this,
            HostUnresolvedVmfsResignatureSpec resolutionSpec) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg;

    RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
            RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    boolean sessionIsActive(ManagedObjectReference _this, String sessionId, String userName)
            throws RuntimeFaultFaultMsg;

    void setTaskDescription(ManagedObjectReference _this, LocalizableMessage description)
            throws RuntimeFaultFaultMsg;

    void setTaskState(ManagedObjectReference _this, TaskInfoState state, Object result, LocalizedMethodFault fault)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    void unmountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg,
            RuntimeFaultFaultMsg;

    void unregisterExtension(ManagedObjectReference _this, String extensionKey)
            throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void updateExtension(ManagedObjectReference _this, Extension extension)
            throws NotFoundFaultMsg, RuntimeFaultFaultMsg;

    void updateProgress(ManagedObjectReference _this, int percentDone)
            throws InvalidStateFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg;
}
