/*
 * Backs the datastore screens of a vCenter plugin by checking requests against the storage arrays
 * and vCenter, and by gathering array, pool, volume and host data for display. Create, mount,
 * unmount, expand and delete work is handed to VMwareTaskExecutor, so this class mostly validates
 * input and reads data. validateDatastore and validateHostDiscovery both end in validateHost,
 * which compares the chosen hosts with the hosts the array has discovered. Array system names and
 * a datastore's mount and unmount host lists are fetched on short-lived thread pools that each
 * request creates and shuts down. Results come back as Response objects holding a status and a
 * message key, except isStoraageDatastore, which returns a JSON string.
 */
package dorbevo.service.impl;

import com.vmware.vim25.DatastoreHostMount;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import dorbevo.dto.DatastoreDTO;
import dorbevo.dto.DatastoreDeleteDTO;
import dorbevo.dto.DatastoreExpandDTO;
import dorbevo.dto.DatastoreMountUnMountDTO;
import dorbevo.dto.PoolForDSDTO;
import dorbevo.dto.Response;
import dorbevo.dto.Status;
import dorbevo.dto.StorageArrayForDSDTO;
import dorbevo.dto.VolumeDTO;
import dorbevo.entity.StorageArray;
import dorbevo.factory.RequestBuilder;
import dorbevo.model.InitiatorProtocol;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.DatastoreService;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.RestClientService;
import dorbevo.service.SnapshotManagementService;
import dorbevo.service.StorageArrayService;
import dorbevo.service.VolumeService;
import dorbevo.util.VCenterServerUtilities;
import dorbevo.vmware.AppContext;
import dorbevo.vmware.VMwareDatastoreDataService;
import dorbevo.vmware.VMwareHostDataService;
import dorbevo.vmware.VMwareTaskExecutor;
import dorbevo.vmware.businessobjects.VCenterHostDetailsBO;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.service.VCenterApiService;

/**
 * Stateless Spring service: every collaborator is injected, and no request data is kept in fields
 * between calls.
 */
@Service
public class DatastoreServiceImpl implements DatastoreService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatastoreServiceImpl.class);

    /**
     * Key used both to read the volume name from the maps returned by the snapshot management
     * service and to write it into the edit-details map.
     */
    private static final String VOLUME_NAME = "volumeName";
    private static final String SNAPSHOTS = "snapshots";

    /**
     * Keys of the JSON object built by isStoraageDatastore; the caller reads these exact strings,
     * so renaming a value changes the response format.
     */
    public static final String IS_DISCOVERED = "discoverd";
    public static final String IS_ACCESSIBLE = "accessible";

    public static final String IS_HOST_FOR_MOUNT = "hostForMount";
    public static final String IS_HOST_FOR_UNMOUNT = "hostForUnmount";
    public static final String IS_EXPAND_DATASTORE = "isExpandDatastore";
    public static final String ERR_VALID_MOUNT = "Error in Validation for mount Datastore";

    /**
     * VALUE is the key that holds the payload in vCenter API JSON; RESULT and VOLUME_TYPE are keys
     * read from the map returned by isDatastoreDiscoverdOnStorage.
     */
    public static final String VALUE = "value";
    public static final String RESULT = "result";
    public static final String VOLUME_TYPE = "volumeType";
    private static final String BASE = "base";

    @Autowired
    @Lazy
    VMwareTaskExecutor taskExecutor;

    @Autowired
    @Lazy
    StorageArrayService storageArrayService;

    @Autowired
    @Lazy
    VolumeService volumeService;

    @Autowired
    @Lazy
    VCenterApiService vCenterApiService;

    @Autowired
    @Lazy
    RequestBuilder requestBuilder;

    @Autowired
    @Lazy
    RestClientService restClientService;

    @Autowired
    @Lazy
    HostStorageMappngService hostStorageMappingService;

    @Autowired
    @Lazy
    SnapshotManagementService snapshotManagementService;

    @Autowired
    @Lazy
    VMwareHostDataService vmwareHostDataService;
  
    @Autowired
    @Lazy
    VMwareDatastoreDataService datastoreDataService;

    /**
     * Creation itself is done by the task executor; callers are expected to run validateDatastore
     * first, since nothing here checks the DTO.
     */
    @Override
    public Response createDatastore(DatastoreDTO datastoreDTO) {
        return taskExecutor.createDatastore(datastoreDTO);
    }

    @Override
    public Response unmountDatastore(DatastoreMountUnMountDTO dto) {
        return taskExecutor.unmountDatastore(dto);
    }

    public Response validateHost(DatastoreDTO datastoreDTO) throws StorageServerException {
        StringBuilder disqualifiedHosts = new StringBuilder();
        int disqualifiedHostsCount = 0;
        
        // Runs before the discovered-hosts lookup, so the lookup sees whatever this call does to
        // the array's host initiators.
        volumeService.searchAddHostInitiatorsToStorage(datastoreDTO);
        
        Set<String> discoveredHosts = volumeService.getDiscoveredHostsList(datastoreDTO);
        /**
         * Create a new list of discovered hosts out of preferred hosts
         */
        List<VCenterHostDetailsBO> newHostListForDatastore = new ArrayList<>();
        /**
         * Validate if selected hosts are discovered on storage array
         */
        for (VCenterHostDetailsBO host : datastoreDTO.getHosts()) {
            // Matching is by host ID, but hosts that fail the check are reported by IP address.
            if (discoveredHosts.contains(host.getHostID())) {
                newHostListForDatastore.add(host);
            } else {
                disqualifiedHosts.append(host.getIpAddress()).append(",");
                disqualifiedHostsCount++;
            }
        }

        // The substring drops the trailing comma; the count guard makes sure the builder is not
        // empty when substring is taken.
        if (disqualifiedHostsCount > 0) {
            LOGGER.info(MessageFormat.format("The host - {0} is not connected to the storage array - {1}.", disqualifiedHosts.toString()
                    .substring(0, disqualifiedHosts.length() - 1),
                    datastoreDTO.getStorageServerIP()));
            return new Response(Status.FAIL, "datastore.validate.discovered", "(" + disqualifiedHosts.toString().substring(0, disqualifiedHosts.length() - 1) + ")");
        }
        return new Response(Status.SUCCESS, "", null);
    }

    @Override
    public Response validateDatastore(DatastoreDTO datastoreDTO) throws StorageServerException, JSONException {

        /*
            Validates datastore creation request data - 
                0. Is StorageArray present in database?
                1. Basic validations - no empty parameters for 
                - host details
                - storage server Id
                - Size of datastore
                - datastore name
                2. Intermediate Validations -
                - check if all selected host are discovered on selected storage array
                - for SAS and FC, warn about hosts with fewer than two initiators
                3. Advanced validations-
                - check if datastore name already exists
                - check if volume name specified already exists
        */

        //Check whether the array is present in the database; a missing id is reported below
        StorageArray array = datastoreDTO.getStorageServerId() == null ? null
                : storageArrayService.getById(Long.parseLong(datastoreDTO.getStorageServerId()));
        // A non-numeric id makes Long.parseLong throw before this point. A null id is not rejected
        // here; it passes on to the storage.id.missing check below, after the host-list check.
        if(array == null && datastoreDTO.getStorageServerId() != null){
            return new Response(Status.FAIL, "storage.not.found", null);
        }

        // Are hosts list null?
        if (datastoreDTO.getHosts() == null || datastoreDTO.getHosts().isEmpty()) {
            return new Response(Status.FAIL, "host.details.missing", null);
        } else // Is storage server of datastore specified?
        if (datastoreDTO.getStorageServerId() == null) {
            return new Response(Status.FAIL, "storage.id.missing", null);
        } else // Is datastore size zero?
        if (datastoreDTO.getDatastoreSize() == 0) {
            return new Response(Status.FAIL, "ds.size.cannotbe.zero", null);
        }//check dataStore Size
        // The 2 GB minimum is enforced only when the unit is exactly "GB"; sizes in any other unit
        // pass this check.
        if (datastoreDTO.getDatastoreSizeUnit().equals("GB")) {
            if (datastoreDTO.getDatastoreSize() < 2) {
                return new Response(Status.FAIL, "ds.size.cannotbe.less.than.2gb", null);
            }
        }

        //Check for datastoreName
        if (datastoreDTO.getDatastoreName() == null) {
            return new Response(Status.FAIL, "ds.name.cannotbe.empty", null);
        }

        // Get discovered hosts from storage array and compare with selected hosts
        Response response = validateHost(datastoreDTO);
        // The host check runs before the protocol check, so every host used below is already known
        // to be discovered.
        if (response.getStatus().equals(Status.FAIL)) {
            return response;
        }

        //For SAS and FC, warn about hosts that have fewer than two discovered initiators
        if (datastoreDTO.getInitiatorProtocol().equalsIgnoreCase(InitiatorProtocol.SAS.name()) || datastoreDTO.getInitiatorProtocol().equalsIgnoreCase(InitiatorProtocol.FC.name())) {
            // A host counts when its IP is in the initiator map with fewer than two initiators;
            // hosts missing from the map are skipped. A WARNING returned here ends validation, so
            // the datastore-name and volume-name checks below do not run for that request.
            StringBuilder hostsWithOneInitiators = new StringBuilder();
            Map<String, Set<String>> hostInitiatorMap = volumeService.discoveredInitiatorsForVolumeMapping(datastoreDTO);
            for (VCenterHostDetailsBO vchdbo : datastoreDTO.getHosts()) {
                if (hostInitiatorMap.containsKey(vchdbo.getIpAddress()) && hostInitiatorMap.get(vchdbo.getIpAddress()).size() < 2) {
                    hostsWithOneInitiators.append(vchdbo.getIpAddress()).append(",");
                }
            }

            if (hostsWithOneInitiators.length() > 1) {
                return new Response(Status.WARNING, "warning.sas.mapping", "(" + hostsWithOneInitiators.substring(0, hostsWithOneInitiators.lastIndexOf(",")) + ")");
            }
        }

        //Get list of existing datastores from VCenter, the Value attribute of the JSONObject holds them with their names
        String existingDataStores = vCenterApiService.getDatastores(AppContext.getVCenterIP());
        // The vCenter datastore list is parsed as {"value":[{"name":...},...]}; a missing "value"
        // array or a missing "name" field throws JSONException.
        try {
            //extract datastores detail from JSONObject
            JSONObject datastoresJson = new JSONObject(existingDataStores);
            JSONArray jsonArray = datastoresJson.getJSONArray(VALUE);
            JSONObject dsObject = null;
            boolean dsNameAlreadyExists = false;

            //Match datastore name which is being created with existing one
            for (int i = 0; i < jsonArray.length(); i++) {
                dsObject = jsonArray.getJSONObject(i);
                // The name comparison ignores case, so "DS1" clashes with an existing "ds1".
                if (dsObject != null && dsObject.getString("name").equalsIgnoreCase(datastoreDTO.getDatastoreName())) {
                    dsNameAlreadyExists = true;
                    break;
                }
            }
            if (dsNameAlreadyExists) {
                return new Response(Status.FAIL, "ds.name.already.exists", null);
            }

        } catch (JSONException ex) {
            // Rethrows as a new JSONException whose message holds the original exception's text;
            // the original is not attached as a cause.
            throw new JSONException("Exception occurred while validating datastor request: " + ex);
        }
        
        //Are volumes with the name as in datastore already exists?
        if (datastoreDTO.getExistingVolumeName() == null || datastoreDTO.getExistingVolumeName().isEmpty()) {
            //Compare the volume name with all existing volumes
            //if matches then return failure else success
            //Create volume DTO,  which is used to make request for getting existing volumes 
            VolumeDTO dto = new VolumeDTO();
            // The volume-name check runs only when the request does not reuse an existing volume,
            // because a new volume takes the datastore's name.
            dto.setControllerIP(datastoreDTO.getStorageServerIP());

            //Keep volume name as the datastore name 
            dto.setVolumeName(datastoreDTO.getDatastoreName());
            RootResponse rootResponse = volumeService.getVolumeDetailsForValidationRequest(dto);

            //Extract all volume names form storage server
            Set<String> volumes = new HashSet<>();
            
            // Collects the "volume-name" property of every "volumes" object; unlike the datastore
            // check above, the contains test below is case-sensitive.
            for (RootObject ro : rootResponse.getRootObjects()) {
                if (ro.getBasetype().equalsIgnoreCase("volumes")) {
                    for (Property p : ro.getProperties()) {
                        if (p.getName().equalsIgnoreCase("volume-name")) {
                            volumes.add(p.getContent());
                            break;
                        }
                    }
                }
            }
            if (volumes.contains(dto.getVolumeName())) {
                return new Response(Status.FAIL, "volume.name.already.exists", null);
            }
        }
        // Validations completed, return success ...  
        return new Response(Status.SUCCESS, "ds.request.validated", null);
    }

    /**
     * Builds one DTO for each stored array, holding its controller IPs, id, supported protocols
     * and system name. Names are fetched in parallel while protocols are fetched one array at a
     * time on the calling thread.
     */
    @Override
    public Response getStorageForDatastore() throws StorageServerException {
        LOGGER.info("START -- > getStorageForDatastore()");
        Response response = new Response();
        // Get All the storage arrays from DB
        List<StorageArray> storageArrays = storageArrayService.getAll();
        List<StorageArrayForDSDTO> arrayDTOs = new ArrayList<>();
        StorageArrayForDSDTO dto = null;
        //Make new threads for calling all the storage arrays; 
        //can parallely fetch system names for all systems
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, storageArrays.size()));
        // The pool has one thread per array, with at least one so an empty list does not make
        // newFixedThreadPool throw.
        List<Future<String>> sysNameFutureList = new ArrayList<>();

        for (StorageArray array : storageArrays) {
            Callable<String> systemNameTask = new SystemNameTask(array.getControllerIPA());
            Future<String> result = executor.submit(systemNameTask);
            sysNameFutureList.add(result);
        }
        // shutdown lets the tasks already submitted finish but accepts no new ones, so the pool's
        // threads end once the last name is fetched.
        executor.shutdown();

        // Futures were added in the same order as storageArrays, so index pairs each array with
        // its own system-name future.
        int index = 0;
        for (StorageArray array : storageArrays) {

            dto = new StorageArrayForDSDTO();
            dto.setControllerIPA(array.getControllerIPA());
            dto.setControllerIPB(array.getControllerIPB());
            dto.setSystemName(array.getSystemName());
            dto.setId(array.getId());
            dto.setProtocols(new HashSet<>());

            //Get all supported protocols from storage arrays
            RootResponse rootResponse = restClientService.sendRequest(array.getControllerIPA(), String.class, RootResponse.class, requestBuilder.getPortsData());
            // Protocols are a set, so several ports of one type add a single entry; port types
            // other than sas, iscsi and fc are only logged.
            for (RootObject ro : rootResponse.getRootObjects()) {
                if (ro.getBasetype().equalsIgnoreCase("port")) {
                    for (RootObject innerRootObject : ro.getRootObjects()) {
                        // Collect the protocol according to the port type
                        switch (innerRootObject.getBasetype()) {
                            case "sas-port":
                                dto.getProtocols().add("sas");
                                break;
                            case "iscsi-port":
                                dto.getProtocols().add("iscsi");
                                break;
                            case "fc-port":
                                dto.getProtocols().add("fc");
                                break;
                            default:
                                LOGGER.error("Unkonwn Protocol : {}", innerRootObject.getBasetype());
                                break;
                        }
                    }
                }
            }

            //Get system name for storage array if discovery is successfull - else get from DB
            try {
                // get() blocks until that array's name task ends. Only an interrupt or a task
                // failure falls back to the stored name; a task that finds no name yields an empty
                // string, which replaces the stored name. The interrupt flag is restored so
                // callers further up can still see it.
                dto.setSystemName(sysNameFutureList.get(index).get());
            } catch (InterruptedException | ExecutionException ex) {
                dto.setSystemName(array.getSystemName());
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            index++;
            arrayDTOs.add(dto);
        }

        //If any arrays were found then send them in response
        if (!arrayDTOs.isEmpty()) {
            // FAIL is returned only when the database holds no arrays at all; an array whose calls
            // succeed but report nothing is still listed.
            response.setReturnObject(arrayDTOs);
            response.setStatus(Status.SUCCESS);
            response.setReturnMessage("discovery.arrays");
        } else {
            response.setStatus(Status.FAIL);
            response.setReturnMessage("arrays.not.discovered");
        }

        LOGGER.info("END -- > getStorageForDatastore()");
        return response;
    }

    /**
     * Lists the pools of one array with free space and percent used; the id must parse as a long.
     */
    @Override
    public Response getPoolsForDatastore(String storageArrayId) throws StorageServerException {

        // The controller to query is chosen by the mapping service from the array's controllers
        // and their health.
        String ip = hostStorageMappingService.getStorageControllerIPWithHealth(Long.parseLong(storageArrayId));
        List<PoolForDSDTO> pools = new ArrayList<>();

        DecimalFormat twoDecimals = new DecimalFormat("0.00");
        DecimalFormat noDecimals = new DecimalFormat("0");

        Response response = new Response();

        RootResponse rootResponse = restClientService.sendRequest(ip, String.class, RootResponse.class, requestBuilder.getPoolsData());

        // Each "pools" object becomes one PoolForDSDTO; its name and numeric sizes come from its
        // properties, and block sizes come from the "blocks" property of its "disk-groups"
        // children.
        for (RootObject ro : rootResponse.getRootObjects()) {
            if (ro.getBasetype().equalsIgnoreCase("pools")) {
                long totalSize = 0;
                long totalAvalSize = 0;
                Set<Integer> blockSize = new HashSet<>();

                PoolForDSDTO pool = new PoolForDSDTO();
                for (Property p : ro.getProperties()) {
                    if (p.getName().equalsIgnoreCase("name")) {
                        pool.setName(p.getContent());
                    }
                    if (p.getName().equalsIgnoreCase("total-size-numeric")) {
                        totalSize = Long.parseLong(p.getContent());
                    }

                    if (p.getName().equalsIgnoreCase("total-avail-numeric")) {
                        totalAvalSize = Long.parseLong(p.getContent());
                    }
                }

                ro.getRootObjects().stream().filter((diskGrouips) -> (diskGrouips.getBasetype().equalsIgnoreCase("disk-groups"))).forEach((diskGrouips) -> {
                    diskGrouips.getProperties().stream().filter((property) -> (property.getName().equalsIgnoreCase("blocks"))).forEach((property) -> {
                        blockSize.add(Integer.parseInt(property.getBlocksize()));
                    });
                });

                double usedSize = Double.longBitsToDouble(totalSize) - Double.longBitsToDouble(totalAvalSize);
                double percent = (usedSize / Double.longBitsToDouble(totalSize)) * 100;

                // VCenterServerUtilities.isDouble picks between two decimals and none before " %"
                // is appended.
                pool.setPercentUsed(VCenterServerUtilities.isDouble(percent) ? twoDecimals.format(percent).concat(" %") : noDecimals.format(percent).concat(" %"));
                // Free size is turned into display form using the first block size the set yields.
                // Each pool must have at least one disk-group block size, because next() on an
                // empty set throws NoSuchElementException.
                pool.setFreeSize(VCenterServerUtilities.getSizeToDsiplay(totalAvalSize, blockSize.iterator().next()));
                pools.add(pool);
            }
        }

        // When no pools are found, the status is left unset and only the message key is set.
        if (!pools.isEmpty()) {
            response.setReturnMessage("all.pools");
            response.setReturnObject(pools);
            response.setStatus(Status.SUCCESS);
        } else {
            response.setReturnMessage("no.pools.available");
        }

        return response;
    }

    /**
     * Returns true when the array reports at least one snapshot for the volume behind the
     * datastore. The datastore NAA is mapped to a volume name and controller IP across all stored
     * arrays, and the array is then queried with show=snapshots and volume=name.
     */
    private Boolean isSnapshotCreated(String datastoreId) throws StorageServerException, VCenterPropertyFetchException {
        LOGGER.info("START -> isSnapshotCreated for {}", datastoreId);
        String datastoreNAA = hostStorageMappingService.getDatastoreNAAForDelete(datastoreId);
        Map<String, String> storageInfo = snapshotManagementService.getStorageArrayForMountUnmountVolume(datastoreNAA, storageArrayService.getAll());

        String volumeName = storageInfo.get(VOLUME_NAME);
        String controllerIp = storageInfo.get("controllerIP");

        List<RequestParameter> parameters = new ArrayList<>();

        RequestParameter parameter = new RequestParameter();
        parameter.setName("show");
        parameter.setValue(SNAPSHOTS);
        parameters.add(parameter);

        parameter = new RequestParameter();
        parameter.setName("volume");
        parameter.setValue(volumeName);
        parameters.add(parameter);

        RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class, parameters);
        boolean isSnapshot = false;
        // A null root-object list counts as no snapshots.
        if (rootResponse.getRootObjects() != null) {
            isSnapshot = rootResponse.getRootObjects().stream().anyMatch((rootObject) -> (rootObject.getBasetype().equalsIgnoreCase("snapshots")));

        }
        LOGGER.info("END -> isSnapshotCreated for {}", datastoreId);
        return isSnapshot;
    }

    /**
     * Brings together the volume name, size, unit, NAA and array id from the snapshot service with
     * the datastore name from vCenter, and returns them as a flat string map for the edit form.
     */
    @Override
    public Response getDatastoreDetailsForEdit(String datastoreID) throws StorageServerException {
        Response response = new Response();
        try {
            List<StorageArray> allStorageArrays = storageArrayService.getAll();

            Map<String, String> data = snapshotManagementService.getControllerIPandVolumeNameForDS(datastoreID, allStorageArrays);
            String volumeName = data.get(VOLUME_NAME);
            String volumeSize = data.get("volumeSize");
            String volumeUnit = data.get("volumeUnit");
            String datastoreNAA = data.get("datastoreNAA");
            String storageIdForVolume = data.get("storageIdForDatastore");

            DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(datastoreID);
            String datastoreName = datastoreVMware.getDatastoreSummary().getName();

            Map<String, String> returnData = new HashMap<>();
            returnData.put(VOLUME_NAME, volumeName);
            returnData.put("datastoreName", datastoreName);
            returnData.put("volumeSize", volumeSize);
            returnData.put("volumeUnit", volumeUnit);
            returnData.put("storageIdForVolume", storageIdForVolume);
            returnData.put("datastoreNAA", datastoreNAA);

            response.setStatus(Status.SUCCESS);
            response.setReturnObject(returnData);
        } catch (VCenterPropertyFetchException ex) {
            LOGGER.error("{}\nException occure while fetching datastore details.", ex.getMessage());
            response.setStatus(Status.FAIL);
            response.setReturnMessage("error.datastore.read.operation");
        }

        return response;
    }

    @Override
    public Response expandDatastore(DatastoreExpandDTO dto) throws StorageServerException {
        // No validation is done here; the task executor receives the DTO as is.
        return taskExecutor.expandDatastore(dto);
    }

    @Override
    public Response deleteDatastore(DatastoreDeleteDTO dto) throws StorageServerException {
        // The snapshot check runs only when the backing volume is also being deleted, since
        // deleting a volume that has snapshots is refused. A failure to read the datastore
        // properties also stops the delete before the task executor is called.
        if (dto.isDeleteVolume()) {
            boolean isSnapshotCreated = false;
            try {
                isSnapshotCreated = isSnapshotCreated(dto.getDatastoreID());
                if (isSnapshotCreated) {
                    return new Response(Status.FAIL, "datastore.cannot.delete.volume", null, false);
                }
            } catch (VCenterPropertyFetchException ex) {
                LOGGER.error("Exception while fecthing datastore details {}", ex.getMessage());
                return new Response(Status.FAIL, "execption.fetching.ds.properties", null, false);
            }

        }
        return taskExecutor.deleteDatastore(dto);
    }

    /**
     * Inner, non-static class, so call() uses the outer service's injected REST client and request
     * builder from the pool thread.
     */
    public class SystemNameTask implements Callable<String> {

        String controllerIP;

        public SystemNameTask(String controllerIP) {
            this.controllerIP = controllerIP;
        }

        @Override
        public String call() throws StorageServerException {
            LOGGER.info("START -- > SystemNameTask for - {}", controllerIP);
            RootResponse rootResponse = restClientService.sendRequest(controllerIP, String.class, RootResponse.class, requestBuilder.getSystemData());
            // Returns the content of the first "system-name" property found on a "system" object.
            if (rootResponse != null && rootResponse.getRootObjects() != null && !rootResponse.getRootObjects().isEmpty()) {

                for (RootObject rootObject : rootResponse.getRootObjects()) {
                    if (rootObject.getBasetype().equalsIgnoreCase("system")) {

                        for (Property property : rootObject.getProperties()) {
                            if (property.getName().equals("system-name")) {
                                LOGGER.info("RETURN -- > SystemNameTask for - {}", controllerIP);
                                return property.getContent();
                            }
                        }
                    }
                }
            }
            LOGGER.info("RETURN -- > SystemNameTask for - {}", controllerIP);
            // Reached when the response is null or empty or no system-name property exists; the
            // empty string goes straight into the DTO.
            return "";
        }                
    }
    
    /**
     * Reports, as a JSON string of booleans, whether the datastore is on a known array, whether
     * vCenter can reach it, whether any hosts can mount or unmount it, and whether it can be
     * expanded.
     */
    @Override
     public String isStoraageDatastore(String datastoreID) throws StorageServerException {
        JSONObject response = new JSONObject();
		try {
        final String methodName = "isStoraageDatastore";
		LOGGER.info("{} START", methodName);
		// Every flag starts false, so any failure below still returns a complete object in which
		// the flags not yet set stay false.
		response.put(IS_ACCESSIBLE, false);
        response.put(IS_DISCOVERED, false);
        response.put(IS_HOST_FOR_MOUNT, false);
        response.put(IS_HOST_FOR_UNMOUNT, false);
        response.put(IS_EXPAND_DATASTORE, false);

        try {
            // Accessibility, host lists and expandability are checked only when the datastore is
            // found on a stored array.
            Map<String, String> infoMap = snapshotManagementService.isDatastoreDiscoverdOnStorage(datastoreID, storageArrayService.getAll());
            Boolean isDiscoverdOnStorage = Boolean.valueOf(infoMap.get(RESULT));
            response.put(IS_DISCOVERED, isDiscoverdOnStorage);
            if (isDiscoverdOnStorage) {

                ///Check wether it is accessible from VCenter or not?
                JSONObject dsAccess = new JSONObject(vCenterApiService.getDatastoreAccessibility(datastoreID));
                // Accessible is set only when vCenter's response holds a "value" object whose
                // "accessible" field is true.
                if (dsAccess.has(VALUE)) {
                    JSONObject dsObject = dsAccess.optJSONObject(VALUE);
                    if (dsObject.optBoolean("accessible")) {
                        response.put(IS_ACCESSIBLE, true);
                    }
                }

                //Get list of mount and unmount hosts using thread concept
                ExecutorService executorService = Executors.newFixedThreadPool(2);
                
                // The mount and unmount host lists are fetched on two threads at once;
                // futureList.get(0) is the mount task and get(1) the unmount task, as submitted.
                List<Future<List<VCenterHostDetailsBO>>> futureList = new ArrayList<>(); 
                
                Callable<List<VCenterHostDetailsBO>> mountTask = () -> vmwareHostDataService.getHostDetailsForMount(datastoreID);
                Callable<List<VCenterHostDetailsBO>> unmountTask = () -> vmwareHostDataService.getHostDetailsForUnMount(datastoreID);

                futureList.add(executorService.submit(mountTask));
                futureList.add(executorService.submit(unmountTask));
                executorService.shutdown();
                
                List<VCenterHostDetailsBO> mountList = null;
                List<VCenterHostDetailsBO> unmountList = null;

                try{
                    // If either task fails or the wait is interrupted, the lists stay null and
                    // both host flags stay false, even when the other task succeeded.
                    mountList = futureList.get(0).get();
                    unmountList = futureList.get(1).get();
                }catch(InterruptedException | ExecutionException ex){
                    LOGGER.error("ERROR --> Getting mount and unmount list for DastoreID  - {} - Thread - {}", datastoreID, Thread.currentThread().getName());
                    LOGGER.error(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
                    if(ex instanceof InterruptedException){
                        Thread.currentThread().interrupt();
                    }
                }
                
                if (mountList != null && unmountList != null) {
                    response.put(IS_HOST_FOR_MOUNT, !mountList.isEmpty());
                    response.put(IS_HOST_FOR_UNMOUNT, !unmountList.isEmpty());
                }
                // Expansion is offered only when the volume type is "base", compared without
                // regard to case; a missing type leaves the flag false.
                if(infoMap.get(VOLUME_TYPE) != null && infoMap.get(VOLUME_TYPE).equalsIgnoreCase(BASE)){
                    response.put(IS_EXPAND_DATASTORE, true);
                }
            }
        } catch (VCenterPropertyFetchException ex) {
            LOGGER.error("{} \nException occure while fetching properties of datastore", ex.getMessage());
        } catch (JSONException ex) {
            LOGGER.error("{} \nException occure while converting the JSON string", ex.getMessage());
        }
		} catch (JSONException ex) {
            LOGGER.error("{} \nException occure while converting the JSON string", ex.getMessage());
        }
        return response.toString();
    }
	
	/**
	 * Maps the status text "Fails" to FAIL and "Success" to SUCCESS; any other text, including
	 * different case, leaves the status unset. A null status throws NullPointerException.
	 */
	private Response generateResponse(String message, Map<String, String> object, String status ){

            final String methodName = "generateResponse";
            LOGGER.info("{} START", methodName);
            Response response = new Response();
            response.setReturnMessage(message);
            response.setReturnObject(object);
            if(status.equals("Fails")){
                response.setStatus(Status.FAIL);
            }else if(status.equals("Success")){
                response.setStatus(Status.SUCCESS); 
            }
            LOGGER.info("{} END", methodName);
            return response;
        }
	
	
    @Override
    public Response mountDatastore(DatastoreMountUnMountDTO dto) {
        // Mounting is done by the task executor; validateHostDiscovery is the check meant for this
        // request.
        return taskExecutor.mountDatastore(dto);
    }

    /**
     * Reuses validateHost for a mount request by building a DatastoreDTO from the request's hosts
     * and the datastore's array controller IP. Any failure to read the datastore from vCenter
     * gives the same FAIL key.
     */
    @Override
    public Response validateHostDiscovery(DatastoreMountUnMountDTO dto) throws StorageServerException {
        DatastoreDTO datastoreDTO = new DatastoreDTO();
        datastoreDTO.setHosts(dto.getHosts());
        List<StorageArray> storageArrays = storageArrayService.getAll();
        DatastoreVMware datastoreVMware;
        try {
            datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(dto.getDatastoreID());
        } catch (VCenterPropertyFetchException ex) {
            LOGGER.debug(ERR_VALID_MOUNT, ex);
            return new Response(Status.FAIL, "execption.fetching.ds.properties", null, false);
        }catch(Exception e){
            LOGGER.debug(ERR_VALID_MOUNT, e);
            return new Response(Status.FAIL, "execption.fetching.ds.properties", null, false);
        }

        // The datastore's current host mounts are needed to find a host through which its protocol
        // can be read.
        List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount().getDatastoreHostMount();

        if (hostMounts != null && !hostMounts.isEmpty()) {
            LOGGER.debug("Getting datastore info for mount operation");
            
            Map<String, String> datastoreInfo;
            try{
               // Protocol details are read through the first mounted host only.
               datastoreInfo = hostStorageMappingService.getDatastoreInfoMountUnmount(hostMounts.get(0).getKey().getValue(), dto.getDatastoreID());
            }catch(VCenterPropertyFetchException ex){
                LOGGER.debug(ERR_VALID_MOUNT, ex);            
                return new Response(Status.FAIL, "execption.fetching.ds.properties", null, false);
            }
            // The protocol is copied for completeness; validateHost reads only the hosts and the
            // storage server IP.
            datastoreDTO.setInitiatorProtocol(datastoreInfo.get("protocol"));

            Map<String, String> dsDetailMap;
            try {
                dsDetailMap = snapshotManagementService.getControllerIPandVolumeNameForDS(dto.getDatastoreID(), storageArrays);
            } catch(VCenterPropertyFetchException ex){
                LOGGER.debug(ERR_VALID_MOUNT, ex);
                return new Response(Status.FAIL, "error.storage.not.discovered", null, false);
            }
            // The controller IP is what validateHost uses as the storage server of the DTO it
            // checks.
            datastoreDTO.setStorageServerIP(dsDetailMap.get("controllerIP"));
            return validateHost(datastoreDTO);
        } else {
            // A datastore with no host mounts cannot be checked, so the request fails before any
            // storage lookup.
            return new Response(Status.FAIL, "error.fetching.mount.details", null, false);
        }

    }

}
