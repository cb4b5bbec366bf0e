/*
 * Declares how a vCenter task is created and then moved through progress, description and state
 * changes, with each update failing as VCenterTaskManagerException. createTask returns the key
 * that every other method takes to name the task, so it must be called first.
 */
package dorbevo.vmware.task.service;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfoState;

import org.springframework.stereotype.Service;

import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.exception.VCenterTaskManagerException;

@Service
public interface VCenterTaskService {

	/**
	 * taskConstant is sent to the server as the new task's type.
	 */
	public String createTask(ManagedObjectReference morf, String taskConstant) throws VCenterTaskManagerException,
			VCenterServiceContentException, VCenterSecurityException;

	public void setTaskState(String taskId, TaskInfoState state, String result, LocalizedMethodFault fault)
			throws VCenterTaskManagerException;

	public void updateProgress(String taskKey, int percentage) throws VCenterTaskManagerException;

	public void setTaskStateToRunning(String taskKey) throws VCenterTaskManagerException;

	/**
	 * errorKey and errorVale become the key and text of the fault attached to the task.
	 */
	public void setTaskStateToError(String taskKey, String errorKey, String errorVale) throws VCenterTaskManagerException;

	public void setTaskStateToSuccess(String taskKey) throws VCenterTaskManagerException;

	public void setTaskDiscription(String taskKey, String descriptionKey, String discriptionVale) throws VCenterTaskManagerException;
}
