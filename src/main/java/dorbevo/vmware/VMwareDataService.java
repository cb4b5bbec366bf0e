package dorbevo.vmware;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import dorbevo.application.ApplicationConstants;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.i18n.LocaleMessageInterceptor;

/**
 *  This class contains all VMware data manipulation implementation and functions, these functions are used to fetch
 *  or update or manipulate the VMware data.
 */
@Component
public class VMwareDataService{

    private static final Logger LOGGER =
            Logger.getLogger(VMwareDataService.class.getSimpleName());

    /**
     * Each service instance builds its own processor directly instead of having one injected.
     */
    VMwarePropertyProcessor vmwarePropertyProcessor = new VMwarePropertyProcessor();

    /**
     * This method finds the HostStorageSystem reference by hostId provided.
     *
     * @param hostId
     * @return hostStorageSystem of type ManagedObjectReference
     * @throws VCenterPropertyFetchException
     */
    public ManagedObjectReference getStorageSystemForHost(String hostId) throws VCenterPropertyFetchException {
        // hostId is compared with the managed object reference value, not with a display name.
        final String methodName="getStorageSystemForHost";
        LOGGER.info(methodName + " fetching storage system for host " + hostId);

        ManagedObjectReference hostStorageSystem = null;
        List<DynamicProperty> propSet;
        // This fetches configManager for HostSystem objects and filters them by id here, so every
        // call costs a full host query.
        List<ObjectContent> systemList =
                vmwarePropertyProcessor.getDynamicPropArray(null,
                        VMwareConstants.VCENTER_MANAGED_ENTITY_TYPE_HOST_SYSTEM,
                        VMwareConstants.PROPERTY_CONFIG_MANAGER);
        LOGGER.debug(methodName + " received systemList of size = " + systemList.size());

        for (ObjectContent objectContent : systemList) {
            if (objectContent.getObj().getValue().equals(hostId)) {
                LOGGER.debug(methodName + "  found the " + hostId + " in systemList");
                propSet = objectContent.getPropSet();
                LOGGER.info(propSet + "");
                // If configManager shows up more than once, the last one read wins.
                for (DynamicProperty dynamicProperty : propSet) {
                    if (dynamicProperty.getName().equals(VMwareConstants.PROPERTY_CONFIG_MANAGER)) {
                        LOGGER.debug(methodName + "  found the property configManager for " + hostId + " in properties");
                        HostConfigManager configManager =
                                (HostConfigManager) dynamicProperty.getVal();
                        //Check to see if this corresponds to the HostStorageSystem
                        // matching the host.
                        hostStorageSystem = configManager.getStorageSystem();
                    }
                }
            }
        }
        LOGGER.debug(methodName + " hostStorageSystem=" + hostStorageSystem);
        // Throws both when no host matches and when the matching host's config manager has no
        // storage system.
        if (null == hostStorageSystem) {
            throw new VCenterPropertyFetchException(VCPStatusAndErrorCodes.HOST_NOT_FOUND.getStatusOrErrorCode(),
                    LocaleMessageInterceptor.getErrorOrStatusMessage(VCPStatusAndErrorCodes.HOST_NOT_FOUND)
                            .replace("$msg", "Could not find the host with id " + hostId));
        }
        return hostStorageSystem;
    }
    
    /**
     * This method finds the HostDatastoreSystem reference by hostId provided.
     *
     * @param hostId String
     * @return hostDSMor of type ManagedObjectReference
     * @throws VCenterPropertyFetchException
     */
    public ManagedObjectReference getHostDatastoreSystemForHost(String hostId) throws VCenterPropertyFetchException {
    	String methodName="getHostDatastoreSystemForHost";
        LOGGER.debug(methodName + " getHostDatastoreSystemForHost for host " + hostId);

        // Unlike getStorageSystemForHost, this returns null instead of throwing when the host is
        // not found, so callers must check for null.
        ManagedObjectReference hostDSMor = null;
        List<DynamicProperty> propSet;
        List<ObjectContent> systemList = vmwarePropertyProcessor.getDynamicPropArray(null,
                VMwareConstants.VCENTER_MANAGED_ENTITY_TYPE_HOST_SYSTEM,
                VMwareConstants.PROPERTY_CONFIG_MANAGER);
        for (ObjectContent objectContent : systemList) {
            if (objectContent.getObj().getValue().equals(hostId)) {
                propSet = objectContent.getPropSet();
                for (DynamicProperty dynamicProperty : propSet) {
                    if (dynamicProperty.getName().equals(VMwareConstants.PROPERTY_CONFIG_MANAGER)) {
                        HostConfigManager configManager =
                                (HostConfigManager) dynamicProperty.getVal();
                        //Check to see if this corresponds to the HostDatastoreSystem
                        // matching the host.
                        hostDSMor = configManager.getDatastoreSystem();

                    }
                }
            }
        }
        LOGGER.debug(methodName + " getHostDatastoreSystemForHost returns the hostDSMor for hostId = " + hostId + " hostDSMor = " + hostDSMor);
        return hostDSMor;
    }
    
    /**
     * 
     * This method returns host storage device info for HostStorageSystem ID provided
     * @param storagesystem object contain storage info
     * @return HostStorageDeviceInfo object
     * @throws VCenterPropertyFetchException
     */
		public HostStorageDeviceInfo getStorageDeviceInfoFromHostStorageSystem(
				ManagedObjectReference storagesystem) throws VCenterPropertyFetchException {
			final String methodName="getStorageDeviceInfoFromHostStorageSystem";
			LOGGER.info(methodName + " fetching storage device information from storage system " + storagesystem);

			HostStorageDeviceInfo storageInfo = null;
			List<ObjectContent> objectContents = vmwarePropertyProcessor.getDynamicPropArray(storagesystem,
					VMwareConstants.VCENTER_MANAGED_ENTITY_TYPE_HOST_STORAGE_SYSTEM,
					VMwareConstants.PROPERTY_STORAGE_DEVICE_INFO);
			// Every returned property is cast to HostStorageDeviceInfo, and the last one wins.
			// This relies on the query asking only for storageDeviceInfo.
			for(ObjectContent objectContent : objectContents){
				List<DynamicProperty> props = objectContent.getPropSet();
				for(DynamicProperty dynamicProperty : props) {
					storageInfo = (HostStorageDeviceInfo)
							dynamicProperty.getVal();
				}
			}
			LOGGER.debug(methodName + " storageInfo=" + storageInfo);
			// An empty result or a null value both end in STORAGE_NOT_FOUND.
			if(null == storageInfo){
				throw new VCenterPropertyFetchException(VCPStatusAndErrorCodes.STORAGE_NOT_FOUND.getStatusOrErrorCode(),
						LocaleMessageInterceptor.getErrorOrStatusMessage(VCPStatusAndErrorCodes.STORAGE_NOT_FOUND)
								.replace("$msg", "Could not fetch the storage information."));
			}
			return storageInfo;
		}

    /**
     * Polls while the task is RUNNING or QUEUED: at most 10 rounds of 20 seconds, about 200
     * seconds in all. It returns the last TaskInfo whatever its state, which can still be RUNNING
     * or QUEUED, so callers must check the state. It is null when a poll gives no info.
     */
    public TaskInfo waitForTaskToCompleteAndReturnTaskInfo(ManagedObjectReference task) throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, InterruptedException, VCenterPropertyFetchException, VCenterServiceContentException, VCenterSecurityException {

        int count = 10;

        TaskInfo taskInfo = getTaskInfoForSnapshot(task);

        // If the first fetch gives no info or no state, that result is returned at once without
        // polling.
        if (taskInfo != null && taskInfo.getState() != null) {
            while (taskInfo != null && (taskInfo.getState().equals(TaskInfoState.RUNNING) || taskInfo.getState().equals(TaskInfoState.QUEUED)) && count != 0) {
                Thread.sleep(ApplicationConstants.VCENTER_TASK_SLEEP_TIME_IN_MILLIS);
                taskInfo = getTaskInfoForSnapshot(task);
                count--;
            }

            if (taskInfo != null && taskInfo.getState().equals(TaskInfoState.SUCCESS)) {
                return taskInfo;
            }
        }
        return taskInfo;
    }

    /**
     * This method is used to get TaskInfo for taskMor
     *
     * @param taskMor
     * @return
     * @throws VCenterPropertyFetchException
     */

    private TaskInfo getTaskInfoForSnapshot(ManagedObjectReference taskMor) throws VCenterPropertyFetchException {
        LOGGER.info("START -> getTaskInfoForSnapshot()");

        List<ObjectContent> taskDetails = vmwarePropertyProcessor.getDynamicPropArray(taskMor,
                VMwareConstants.VCENTER_MANAGED_ENTITY_TYPE_TASK,
                VMwareConstants.PROPERTY_INFO);
        List<DynamicProperty> taskPorpSet;
        TaskInfo taskInfo = null;
        // Returns null when no info property comes back. If there are several, the last one wins.
        for (ObjectContent taskContent : taskDetails) {
            taskPorpSet = taskContent.getPropSet();
            for (DynamicProperty taskProp : taskPorpSet) {
                if (taskProp.getName().equals(VMwareConstants.PROPERTY_INFO)) {
                    taskInfo = (TaskInfo) taskProp.getVal();
                }
            }
        }
        LOGGER.info("END -> getTaskInfoForSnapshot()");
        return taskInfo;
    }


}
