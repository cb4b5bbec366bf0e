/*
 * Takes a quiesced snapshot of one virtual machine and then removes it, reporting through a Status
 * whether both vCenter tasks finished successfully. call() starts the snapshot task on the shared
 * VMwareServiceContent port and polls its TaskInfo through getTaskInfoForSnapshot until the task
 * leaves RUNNING and QUEUED. It then starts the removal task for the resulting snapshot and polls
 * that task the same way. The VM reference and property processor are fixed at construction, so
 * each instance handles a single VM and can be submitted to an executor as a Callable.
 */
package dorbevo.vmware.datastoretasks;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.InvalidNameFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SnapshotFaultFaultMsg;
import com.vmware.vim25.TaskInProgressFaultMsg;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VmConfigFaultFaultMsg;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dorbevo.dto.Status;
import dorbevo.vmware.VMwarePropertyProcessor;
import dorbevo.vmware.VMwareServiceContent;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;

public class QuiesceDatastoreVMsTask implements Callable<Status> {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuiesceDatastoreVMsTask.class);

    /**
     * Reference of the VM to snapshot; its value also becomes part of the snapshot name.
     */
    private ManagedObjectReference vmMor;

    /**
     * Reads task properties from vCenter so task progress can be checked.
     */
    private VMwarePropertyProcessor vmwarePropertyProcessor;

    public QuiesceDatastoreVMsTask(ManagedObjectReference vmMor, VMwarePropertyProcessor vmwarePropertyProcessor) {
        super();
        this.vmMor = vmMor;
        this.vmwarePropertyProcessor = vmwarePropertyProcessor;
    }

    @Override
    public Status call() {
        // Starts as SUCCESS and only becomes FAIL on a non-SUCCESS end state or a caught
        // exception. If no task info is found, nothing further runs and SUCCESS is returned.
        Status status = Status.SUCCESS;
        try {
            // A VM whose reference value is "vm-42" gets a snapshot named "vm-42_PLUGIN_SNAP".
            String name = vmMor.getValue() + "_PLUGIN_SNAP";
            // The arguments give an empty description, leave out memory state and ask vCenter to
            // quiesce the guest file system.
            ManagedObjectReference taskMor = VMwareServiceContent.getInstance().getVimPort().createSnapshotTask(vmMor, name, "", false, true);
            TaskInfo taskInfo = getTaskInfoForSnapshot(taskMor);
            if (taskInfo != null) {
                if (taskInfo.getState() != null) {
                    // Each pass re-fetches the task's info property with no pause in between. The
                    // loop exits once the state is anything other than RUNNING or QUEUED, such as
                    // SUCCESS or ERROR.
                    while (taskInfo.getState().equals(TaskInfoState.RUNNING) || taskInfo.getState().equals(TaskInfoState.QUEUED)) {
                        taskInfo = getTaskInfoForSnapshot(taskMor);
                    }
                }

                // For a successful snapshot task, the result is the reference of the new snapshot.
                // It is read before the state check, so it is only used on the SUCCESS branch.
                ManagedObjectReference virtualMachineSnapshot = (ManagedObjectReference) taskInfo.getResult();
                ManagedObjectReference removeSnapShotTask = null;
                if (taskInfo.getState().equals(TaskInfoState.SUCCESS)) {
                    // removeChildren is false, so child snapshots are kept, and consolidate is
                    // true, so disks are consolidated after the snapshot is removed.
                    removeSnapShotTask = VMwareServiceContent.getInstance().getVimPort().removeSnapshotTask(virtualMachineSnapshot, false, true);
                    TaskInfo deleteTaskInfo = getTaskInfoForSnapshot(removeSnapShotTask);

                    if (deleteTaskInfo != null && deleteTaskInfo.getState() != null) {
                        while ((deleteTaskInfo != null && deleteTaskInfo.getState().equals(TaskInfoState.RUNNING)) || deleteTaskInfo.getState().equals(TaskInfoState.QUEUED)) {
                            deleteTaskInfo = getTaskInfoForSnapshot(removeSnapShotTask);
                        }

                        // Only a SUCCESS end state for the removal keeps the overall status. Any
                        // other end state reports FAIL.
                        if (deleteTaskInfo.getState().equals(TaskInfoState.SUCCESS)) {
                            LOGGER.info("Snapshot is deleted successfully");
                        } else {
                            status = Status.FAIL;
                        }
                    }
                } else {
                    status = Status.FAIL;
                }
            }
        } catch (FileFaultFaultMsg | InvalidNameFaultMsg | InvalidStateFaultMsg | RuntimeFaultFaultMsg
                | SnapshotFaultFaultMsg | TaskInProgressFaultMsg | VmConfigFaultFaultMsg | VCenterPropertyFetchException
                | VCenterSecurityException | VCenterServiceContentException e) {
            // Checked vSphere faults and this project's vCenter exceptions are logged and turned
            // into FAIL rather than thrown. Unchecked exceptions still propagate out of call().
            LOGGER.error("Problem in Quiesce opertaion ", e);
            status = Status.FAIL;
        }
        return status;
    }

    /**
     * Returns null when the fetched content has no "info" property.
     */
    private TaskInfo getTaskInfoForSnapshot(ManagedObjectReference taskMor) throws VCenterPropertyFetchException {
        LOGGER.info("START -> getTaskInfoForSnapshot({})", taskMor.getValue());
        List<ObjectContent> taskDetails = vmwarePropertyProcessor.getDynamicPropArray(taskMor, "Task", "info");
        TaskInfo taskInfo = null;
        for (ObjectContent taskContent : taskDetails) {
            List<DynamicProperty> taskPorpSet = taskContent.getPropSet();
            for (DynamicProperty taskProp : taskPorpSet) {
                // If several contents carry "info", the last one read wins.
                if (taskProp.getName().equals("info")) {
                    taskInfo = (TaskInfo) taskProp.getVal();
                }
            }
        }
        LOGGER.info("END -> getTaskInfoForSnapshot({})", taskMor.getValue());
        return taskInfo;
    }
}
