/*
 * Drives vCenter tasks through the session's VimPort. createTask asks the server's task manager
 * for a new task and caches its TaskInfo under the returned key. Later calls look the task
 * reference up by that key before updating progress, description or state. Setting SUCCESS or
 * ERROR removes the entry, so the key stops resolving once the task is finished; RUNNING, progress
 * and description updates leave it in place. The map is static and concurrent, so all instances
 * and threads share it, and each update method rewraps any failure, including an unknown key, with
 * a localized message followed by the cause's message.
 */
package dorbevo.vmware.task.service.impl;

import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VimFault;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import dorbevo.vmware.AppContext;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.VMwareServiceContent;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.exception.VCenterTaskManagerException;
import dorbevo.vmware.i18n.LocaleMessageInterceptor;
import dorbevo.vmware.task.service.VCenterTaskService;

@Service
public class VCenterTaskServiceImpl implements VCenterTaskService {

	private static final Logger LOGGER = Logger.getLogger(VCenterTaskServiceImpl.class);

	/**
	 * Keyed by TaskInfo.getKey(); an entry lives from createTask until SUCCESS or ERROR is set
	 * through this class.
	 */
	private static final Map<String, TaskInfo> TASK_MAP = new ConcurrentHashMap<>();

	@Override
	public String createTask(ManagedObjectReference morf, String taskConstant) throws VCenterTaskManagerException,
			VCenterServiceContentException, VCenterSecurityException {
		LOGGER.debug("createTask " + taskConstant + " morf=" + morf);
		// The current session's user is recorded on the server as the task's initiator.
		String username = AppContext.getVCenterUsername();

		TaskInfo taskInfo = null;
		ManagedObjectReference taskManager = VMwareServiceContent.getInstance().getServiceContent().getTaskManager();
		LOGGER.debug("taskManager=" + taskManager + " current session username = " + username);
		try {
			// The trailing arguments create the task as not cancelable, with no parent task key
			// and no activation id.
			taskInfo = VMwareServiceContent.getInstance().getVimPort()
					.createTask(taskManager, morf, taskConstant, username, false, null, null);
		} catch (RuntimeFaultFaultMsg e) {
			// Only RuntimeFaultFaultMsg is wrapped here; the localized text and the fault's
			// message are joined with no separator.
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.FAILED_TO_CREATE_VCENTER_TASK
					.getStatusOrErrorCode(), LocaleMessageInterceptor
					.getErrorOrStatusMessage(VCPStatusAndErrorCodes.FAILED_TO_CREATE_VCENTER_TASK) + e.getMessage());
		}

		// Caching before returning is what lets getTask resolve this key later; without it every
		// later call on the key fails.
		TASK_MAP.put(taskInfo.getKey(), taskInfo);
		LOGGER.debug("taskInfo=" + taskInfo);
		LOGGER.info("Got the task key:- " + taskInfo.getKey());
		return taskInfo.getKey();
	}

	@Override
	public void setTaskState(String taskId, TaskInfoState state, String result, LocalizedMethodFault fault)
			throws VCenterTaskManagerException {
		try {
			ManagedObjectReference task = getTask(taskId);
			VMwareServiceContent.getInstance().getVimPort().setTaskState(task, state, result, fault);

			// Only terminal states drop the entry, and only after the server call returns; if that
			// call throws, the key still resolves.
			if (TaskInfoState.SUCCESS.equals(state) || TaskInfoState.ERROR.equals(state)) {
				TASK_MAP.remove(taskId);
			}
		} catch (Exception ex) {
			// Catching Exception also catches getTask's own exception, so an unknown key is
			// reported with the state-change code instead of the lookup code.
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE
					.getStatusOrErrorCode(), LocaleMessageInterceptor
					.getErrorOrStatusMessage(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE)
					+ ex.getMessage());
		}
	}

	@Override
	public void updateProgress(String taskKey, int percentage) throws VCenterTaskManagerException {
		try {
			// The percentage goes to the server as given, with no range check here.
			VMwareServiceContent.getInstance().getVimPort().updateProgress(getTask(taskKey), percentage);
		} catch (Exception ex) {
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.FAILED_TO_UPDATE_VCENTER_TASK_PROGRESS
					.getStatusOrErrorCode(), LocaleMessageInterceptor
					.getErrorOrStatusMessage(VCPStatusAndErrorCodes.FAILED_TO_UPDATE_VCENTER_TASK_PROGRESS)
					+ ex.getMessage());
		}
	}

	@Override
	public void setTaskStateToRunning(String taskKey) throws VCenterTaskManagerException {
		try {
			// RUNNING carries no result and no fault, and the cache entry is kept because the task
			// is still open.
			VMwareServiceContent.getInstance().getVimPort()
					.setTaskState(getTask(taskKey), TaskInfoState.RUNNING, null, null);
		} catch (Exception e) {
			LOGGER.error("Error setting task status to RUNNING::" + e.getMessage());
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE
					.getStatusOrErrorCode(), LocaleMessageInterceptor
					.getErrorOrStatusMessage(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE)
					+ e.getMessage());
		}
	}

	@Override
	public void setTaskDiscription(String taskKey, String key, String message) throws VCenterTaskManagerException {
		try {
			LOGGER.info("setting task Description:: Description=" + message + " DescriptionKey=" + key);
			// The description is sent as a LocalizableMessage built from the caller's key and
			// text.
			LocalizableMessage msg = new LocalizableMessage();
			msg.setKey(key);
			msg.setMessage(message);
			VMwareServiceContent.getInstance().getVimPort().setTaskDescription(getTask(taskKey), msg);
		} catch (Exception e) {
			LOGGER.error("Error setting task discription to ERROR::" + e.getMessage());
			// Failures here are reported with the same state-change code that the state setters
			// use.
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE
					.getStatusOrErrorCode(), LocaleMessageInterceptor
					.getErrorOrStatusMessage(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE)
					+ e.getMessage());
		}
	}

	@Override
	public void setTaskStateToError(String taskKey, String errorKey, String errorMessage)
			throws VCenterTaskManagerException {
		try {
			LOGGER.info("setting task state to error:: errorMessage=" + errorMessage + " errorKey=" + errorKey);
			// The fault is built before the server call, and the ERROR state carries it with no
			// result.
			LocalizedMethodFault fault = getLocalizedMethodFault(errorKey, errorMessage);
			VMwareServiceContent.getInstance().getVimPort()
					.setTaskState(getTask(taskKey), TaskInfoState.ERROR, null, fault);
			// remove the task from the TASK_MAP
			TASK_MAP.remove(taskKey);
		} catch (Exception e) {
			LOGGER.error("Error setting task status to ERROR::" + e.getMessage());
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE
					.getStatusOrErrorCode(), LocaleMessageInterceptor
					.getErrorOrStatusMessage(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE)
					+ e.getMessage());
		}
	}

	@Override
	public void setTaskStateToSuccess(String taskKey) throws VCenterTaskManagerException {
		try {
			// SUCCESS carries no result, and the entry is removed only after the server call
			// returns.
			VMwareServiceContent.getInstance().getVimPort()
					.setTaskState(getTask(taskKey), TaskInfoState.SUCCESS, null, null);
			// remove the task from the TASK_MAP
			TASK_MAP.remove(taskKey);
		} catch (Exception e) {
			LOGGER.error("Error setting task status to SUCCESS::" + e.getMessage());
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE
					.getStatusOrErrorCode(), LocaleMessageInterceptor
					.getErrorOrStatusMessage(VCPStatusAndErrorCodes.FAILED_TO_SET_VCENTER_TASK_STATE)
					+ e.getMessage());
		}
	}

	/**
	 * Resolves a cached key to the server's task reference; an unknown or finished key throws with
	 * the UNABLE_TO_ADD_STORAGE code, which the callers here rewrap under their own code.
	 */
	private ManagedObjectReference getTask(String key) throws VCenterTaskManagerException {
		TaskInfo taskInfo = TASK_MAP.get(key);
		if (taskInfo == null) {
			LOGGER.debug("No task available for " + key);
			throw new VCenterTaskManagerException(VCPStatusAndErrorCodes.UNABLE_TO_ADD_STORAGE.getStatusOrErrorCode(),
					LocaleMessageInterceptor.getErrorOrStatusMessage(VCPStatusAndErrorCodes.UNABLE_TO_ADD_STORAGE));
		}
		return taskInfo.getTask();
	}

	/**
	 * Puts the key and text into the VimFault's message list and prefixes the text for the
	 * localized message, so text "disk full" becomes "ERROR::disk full".
	 */
	private LocalizedMethodFault getLocalizedMethodFault(String messageKey, String message) {
		LocalizableMessage msg = new LocalizableMessage();
		msg.setKey(messageKey);
		msg.setMessage(message);
		VimFault f = new VimFault();
		f.getFaultMessage().add(msg);
		LocalizedMethodFault lmf = new LocalizedMethodFault();
		lmf.setFault(f);
		lmf.setLocalizedMessage("ERROR::" + msg.getMessage());
		return lmf;
	}
}
