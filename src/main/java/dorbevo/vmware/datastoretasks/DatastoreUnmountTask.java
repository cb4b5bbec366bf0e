/*
 * Unmounts a VMFS datastore from a list of ESXi hosts as a tracked vCenter task, then removes
 * those hosts' initiators from the array volume behind it. run reads the datastore's device name,
 * VMFS UUID and protocol from the first listed host. It unmounts the volume on every listed host
 * and collects each host's initiators for that protocol. It then finds the array volume by device
 * name and unmaps only those collected initiators that the array already lists for it. Each host's
 * storage is rescanned last, and any listed exception ends the task in error.
 */
package dorbevo.vmware.datastoretasks;

import com.vmware.vim25.HostConfigFaultFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.ResourceInUseFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dorbevo.dto.DatastoreMountUnMountDTO;
import dorbevo.entity.StorageArray;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.VolumeService;
import dorbevo.vmware.VCPStatusAndErrorCodes;
import dorbevo.vmware.VMwareDataService;
import dorbevo.vmware.VMwareHostDataService;
import dorbevo.vmware.VMwareServiceContent;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.exception.VCenterTaskManagerException;
import dorbevo.vmware.model.HostSystemVMware;
import dorbevo.vmware.task.service.VCenterTaskService;

/**
 * Runnable for a worker thread; all inputs arrive through the constructor, so one instance
 * performs one unmount.
 */
public class DatastoreUnmountTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatastoreUnmountTask.class);

    private VCenterTaskService vCenterTaskService;

    private DatastoreMountUnMountDTO datastoreUnmountInfo;

    private HostStorageMappngService hostStorageMappngService;

    private VMwareHostDataService hostDataService;

    private SnapshotManagementService snapshotManagementService;

    /**
     * Arrays searched by the datastore's device name to find the controller IP and volume name
     * behind it.
     */
    private List<StorageArray> storageArrays;

    private VolumeService volumeService;

    private VMwareDataService vMwareDataService;

    public DatastoreUnmountTask( final VCenterTaskService vCenterTaskService,
                                 final DatastoreMountUnMountDTO datastoreUnmountInfo,
                                 final HostStorageMappngService hostStorageMappngService,
                                 final VMwareHostDataService hostDataService,
                                 final SnapshotManagementService snapshotManagementService,
                                 final List<StorageArray> storageArrays,
                                 final VolumeService volumeService,
                                 final VMwareDataService vMwareDataService ) {
        this.vCenterTaskService = vCenterTaskService;
        this.datastoreUnmountInfo = datastoreUnmountInfo;
        this.hostStorageMappngService = hostStorageMappngService;
        this.hostDataService = hostDataService;
        this.snapshotManagementService=snapshotManagementService;
        this.storageArrays = storageArrays;
        this.volumeService = volumeService;
        this.vMwareDataService = vMwareDataService;
    }

    @Override
    public void run()
    {
          final String thread = Thread.currentThread().getName();
        String taskKey=null;
        try
        {
            // The task is registered against the datastore's managed object reference, and the
            // returned task key is needed by every later progress or state call.
            final ManagedObjectReference datastoreMor = new ManagedObjectReference();
            datastoreMor.setType( "Datastore" );
            datastoreMor.setValue( datastoreUnmountInfo.getDatastoreID() );
            taskKey = vCenterTaskService.createTask(datastoreMor,"STORAGE_UNMOUNT_TASK");
            LOGGER.debug("[{}] taskKey={} datastoreId={}",thread,taskKey,datastoreUnmountInfo.getDatastoreID());
            vCenterTaskService.setTaskStateToRunning(taskKey);
            vCenterTaskService.updateProgress(taskKey,10);
            LOGGER.debug("[{}] created new task for unmount Datastore from Host.",thread);

            // Only the first host is queried, so its device name, VMFS UUID and protocol are used
            // for all hosts. An empty host list throws IndexOutOfBoundsException here, which the
            // RuntimeException branch records as a task failure.
            final Map<String,String> datastoreInfo=hostStorageMappngService.getDatastoreInfoMountUnmount(datastoreUnmountInfo.getHosts().get(0).getHostID(), datastoreUnmountInfo.getDatastoreID());
            //datastoreInfo contains-canonical name(naa), vMFS UUIC, Protocol.

            vCenterTaskService.updateProgress(taskKey,20);
            // Integer division spreads 70 points over the unmount loop. With 3 hosts the fraction
            // is 23 and progress goes 43, 66, 89 before the final 90; with 1 host it goes straight
            // to 90.
            int fraction = 70/datastoreUnmountInfo.getHosts().size();

            int percentages = 20;
            // Gathers the initiators of every host in loop order; repeats are allowed here and
            // filtered out below.
            final List<String> initiatorsOnUnmapppedHost = new ArrayList<String>();
            // Unmount the VMFS volume From Host

            for(final VCenterHostDetailsBO vchdbo:datastoreUnmountInfo.getHosts()) {
                final HostSystemVMware hsvm = this.hostDataService.getHostSystemManagedObjectInfo(vchdbo.getHostID());
                // Each host is unmounted before any array change. An exception on one host leaves
                // the earlier hosts unmounted and skips the unmapping and the rescans.
                VMwareServiceContent.getInstance().getVimPort()
                        .unmountVmfsVolume(hsvm.getConfigManager().getStorageSystem(), datastoreInfo.get( "vmfsUUID"));

                percentages = percentages+ fraction;
                vCenterTaskService.updateProgress(taskKey,percentages);


                // A null protocol makes this string switch throw NullPointerException. An
                // unrecognised protocol is only logged and adds no initiators for that host.
                switch (datastoreInfo.get("protocol")) {
                    case "iSCSI": initiatorsOnUnmapppedHost.addAll(vchdbo.getHostISCSIAdapterIQNs()); break;
                    case "FC": initiatorsOnUnmapppedHost.addAll(vchdbo.getHostFCAdapterWWNs()); break;
                    case "SAS": initiatorsOnUnmapppedHost.addAll(vchdbo.getHostSerialAttachedWWNs()); break;
                    default : LOGGER.error("Unknown Protocol : {}",datastoreInfo.get("protocol"));
                }
            }

            final Map<String,String>storageInfo=snapshotManagementService.getStorageArrayForMountUnmountVolume(datastoreInfo.get("naa"), storageArrays);
            final String initiatorsMapped=volumeService.getInitiatorsForVolume(storageInfo.get("volumeName"), storageInfo.get("controllerIP"));
            // The array answers with a comma-separated list, which is used as returned; the host
            // initiators are lowercased before being looked up in it.
            final List initiatorsMappeToVolume=Arrays.asList(initiatorsMapped.split( "," ));

            final Set<String> initiatorsToUnmap=new HashSet<String>();
            StringBuffer initiators=new StringBuffer();
            for(String initiator:initiatorsOnUnmapppedHost) {
                // Set.add returns false for a repeat, so each initiator is appended once, and the
                // result ends with a comma, e.g. "iqn.a,iqn.b,".
                if(initiatorsMappeToVolume.contains(initiator.toLowerCase(Locale.ENGLISH))&&initiatorsToUnmap.add(initiator)) {
                    initiators.append(initiator.toLowerCase(Locale.ENGLISH)).append(",");
                }
            }
            // If none of the hosts' initiators are mapped to the volume, the array is not called.
            if(initiators.length()>0) {
                volumeService.unMapVolume(storageInfo.get("controllerIP"),storageInfo.get("volumeName"),initiators.toString());
            }


            // Each host is rescanned after the unmap so it refreshes its view of VMFS volumes once
            // the LUN mapping has changed.
            for(final VCenterHostDetailsBO vchdbo:datastoreUnmountInfo.getHosts()) {
                final ManagedObjectReference storageSystem = vMwareDataService.getStorageSystemForHost(vchdbo.getHostID());
                VMwareServiceContent.getInstance().getVimPort().rescanVmfs(storageSystem);
            }
            vCenterTaskService.updateProgress(taskKey,90);
            vCenterTaskService.setTaskStateToSuccess(taskKey);

        } catch ( HostConfigFaultFaultMsg | InvalidStateFaultMsg | NotFoundFaultMsg | ResourceInUseFaultMsg | RuntimeFaultFaultMsg | VCenterPropertyFetchException |
                VCenterSecurityException | VCenterServiceContentException | VCenterTaskManagerException | StorageServerException | RuntimeException e) {
            // The listed vCenter and storage exceptions and unchecked ones, such as an empty host
            // list or a host without the datastore's LUN, mark the task failed.
            LOGGER.error("Exception occurred while unmounting datastore {}. {}",datastoreUnmountInfo.getDatastoreID(),e.getMessage());
            try {
                    // A failure to record the error is only logged, so run still returns normally
                    // to the thread that runs it.
                    vCenterTaskService.setTaskStateToError(taskKey, VCPStatusAndErrorCodes.FAILED_TO_UNMOUNT_DATASTORE.getStatusOrErrorCode(), e.getMessage());
            } catch (VCenterTaskManagerException vtme) {
                LOGGER.error("exception occurred while setting task status to error in Unmount Datastore Task..{}",vtme.getMessage());
            }
        }
    }

}
