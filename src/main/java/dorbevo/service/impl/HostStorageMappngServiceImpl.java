/*
 * Maps VMware hosts to the storage-array volumes backing their VMFS datastores by matching each
 * datastore's NAA identifier against the WWNs a storage controller reports for its volumes. Host
 * and datastore properties come from the VMware data services, host names and cluster members from
 * the vCenter REST API, and volume lists and controller health from the array through the REST
 * client. getHostStorageMapping picks a healthy controller IP, loads that controller's
 * WWN-to-volume-name map once, and reuses it for every requested host.
 * getStorageArrayForHostMapping runs the same match once per stored array in parallel, and each
 * check stops at its first hit. Datastore NAAs are upper-cased before they are matched against the
 * controller's WWN keys.
 */
package dorbevo.service.impl;

import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

import dorbevo.dto.StorageMappingDTO;
import dorbevo.entity.StorageArray;
import dorbevo.factory.RequestBuilder;
import dorbevo.model.InitiatorProtocol;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.HostStorageMappngService;
import dorbevo.service.RestClientService;
import dorbevo.service.StorageArrayService;
import dorbevo.util.DatastoreSizeUnit;
import dorbevo.vmware.AppContext;
import dorbevo.vmware.VMwareDatastoreDataService;
import dorbevo.vmware.VMwareHostDataService;
import dorbevo.vmware.exception.StorageServerException;
import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.model.DatastoreVMware;
import dorbevo.vmware.model.HostSystemVMware;
import dorbevo.vmware.service.VCenterApiService;

@Service
public class HostStorageMappngServiceImpl implements HostStorageMappngService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostStorageMappngServiceImpl.class);

    @Autowired
    RestClientService restClientService;

    @Autowired
    VMwareHostDataService hostDataService;

    @Autowired
    VMwareDatastoreDataService datastoreDataService;

    @Autowired
    VCenterApiService vCenterApiService;

    /**
     * Lazy injection puts a proxy here, and the real bean is resolved on its first call.
     */
    @Autowired
    @Lazy
    StorageArrayService storageArrayService;

    @Autowired
    @Lazy
    RequestBuilder requestBuilder;

    /**
     * Builds one DTO per pair of requested host and datastore whose backing volume exists on the
     * array, so a datastore mounted on several requested hosts appears once for each of them.
     * Failures of vCenter or array calls propagate as the declared exceptions.
     */
    @Override
    public List<StorageMappingDTO> getHostStorageMapping(List<String> hostIds, long serverID)
            throws VCenterPropertyFetchException, StorageServerException {
        List<StorageMappingDTO> mappingDTOs = new ArrayList<>();
        // The array's controller health decides which controller IP is queried, and an array that
        // reports no controllers yields an empty string.
        String storageServerIP = getStorageControllerIPWithHealth(serverID);
        // Fetched once before the loop. The keys are WWNs as the controller writes them, so the
        // upper-cased NAA below matches only when the controller reports WWNs in upper case.
        Map<String, String> wwns = getNaaNumbersForVolume(storageServerIP);

        // Get the list all hosts on the vCenter
        Map<String, String> hosts = getHostsOnvCenter();
        // The "###.##" pattern keeps at most two fraction digits and drops trailing zeros, so 1.5
        // prints "1.5" and 2.0 prints "2".
        DecimalFormat decimalFormat = new DecimalFormat("###.##");
        for (String hostid : hostIds) {
            HostSystemVMware hsvm = hostDataService.getHostSystemManagedObjectInfo(hostid);
            List<ScsiLun> scsiLuns = hsvm.getConfig().getStorageDevice().getScsiLun();
            // Protocols come from this host's own LUN list, so the map is rebuilt for each host.
            Map<String, InitiatorProtocol> lunProtocols = getLunProtocols(scsiLuns);
            List<ManagedObjectReference> dataStoreMors = hsvm.getDsArrayOfMOReference().getManagedObjectReference();
            for (ManagedObjectReference dataStoreMor : dataStoreMors) {
                DatastoreVMware datastoreVMware = datastoreDataService
                        .getDatastoreMangedObjectInfo(dataStoreMor.getValue());
                String volumeNaa = getDatastoreNaaNumber(datastoreVMware.getDatastoreInfo());
                // A datastore that is not VMFS gets a null NAA, and one whose NAA is not a volume
                // on this array misses the map; both are skipped.
                if (volumeNaa != null && wwns.containsKey(volumeNaa.toUpperCase(Locale.ENGLISH))) {
                    StorageMappingDTO storageMapping = new StorageMappingDTO();
                    storageMapping.setVolumeName(wwns.get(volumeNaa.toUpperCase(Locale.ENGLISH)));
                    storageMapping.setDatastoreName(datastoreVMware.getDatastoreSummary().getName());
                    String capacity = "";
                    // A capacity of one TB or more is shown in TB, and anything smaller in GB.
                    double refCapaity = DatastoreSizeUnit.TB.getBytesInOneUnit();
                    if (datastoreVMware.getDatastoreSummary().getCapacity() >= refCapaity) {
                        capacity = decimalFormat.format((datastoreVMware.getDatastoreSummary().getCapacity()
                                / DatastoreSizeUnit.TB.getBytesInOneUnit())) + " TB";
                    } else {
                        capacity = decimalFormat.format((datastoreVMware.getDatastoreSummary().getCapacity()
                                / DatastoreSizeUnit.GB.getBytesInOneUnit())) + " GB";
                    }
                    storageMapping.setCapacity(capacity);
                    StringBuilder hostsMounted = new StringBuilder();
                    List<DatastoreHostMount> hostMounts = datastoreVMware.getArrayOfDatastoreHostMount()
                            .getDatastoreHostMount();
                    // Mount keys are host managed-object ids, and the vCenter id-to-name map turns
                    // them into display names. An id missing from that map is appended as "null".
                    for (DatastoreHostMount dhm : hostMounts) {
                        hostsMounted.append(hosts.get(dhm.getKey().getValue())).append(",");
                    }
                    // Strips the trailing comma, so "esx1,esx2," becomes "esx1,esx2". This needs
                    // at least one mount: with none, lastIndexOf returns -1 and substring throws
                    // StringIndexOutOfBoundsException.
                    storageMapping.setHosts(hostsMounted.substring(0, hostsMounted.lastIndexOf(",")));
                    // The lookup uses the NAA in its original case, because that is how
                    // getLunProtocols keys it. The result is null when no LUN on this host
                    // matches.
                    storageMapping.setProtocol(lunProtocols.get(volumeNaa));
                    mappingDTOs.add(storageMapping);
                }
            }
        }
        return mappingDTOs;
    }

    /**
     * Accepts either a single host id (containing "host-") or a cluster id (containing "domain-")
     * and returns the id of each stored array that backs at least one datastore of those hosts.
     * Any other id leaves the host list empty, so every check returns false and the result is
     * empty.
     */
    @Override
    public List<Long> getStorageArrayForHostMapping(String hostClusteId)
            throws StorageServerException, InterruptedException, ExecutionException {
        LOGGER.info("START - > getStorageArrayForHostMapping()");
        List<Long> mappedArrayIds = new ArrayList<Long>();
        List<String> hosts = new ArrayList<String>();
        if (hostClusteId.contains("host-")) {
            hosts.add(hostClusteId);
        } else if (hostClusteId.contains("domain-")) {
            hosts = getHostsInCluster(hostClusteId);
        }
        // The lambda needs an effectively final reference, and hosts may have been reassigned
        // above.
        List<String> hostslist = hosts;
        // At most three arrays are checked at once, with one task per array.
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        List<Future<Boolean>> futureList = new ArrayList<Future<Boolean>>();
        List<StorageArray> storageArrays = storageArrayService.getAll();
        for (StorageArray array : storageArrays) {
            Callable<Boolean> request = () -> checkHostStorageMappingExists(hostslist, array.getControllerIPA());
            futureList.add(executorService.submit(request));
        }
        // Submitted tasks still run to completion; no new tasks are accepted.
        executorService.shutdown();
        // Futures were added in the same order as storageArrays, so the counter i pairs each
        // result with its array.
        int i = 0;
        for (Future f : futureList) {
            try {
                if ((Boolean) f.get()) {
                    mappedArrayIds.add(storageArrays.get(i).getId());
                }
            } catch (InterruptedException | ExecutionException ex) {
                LOGGER.error("Exception while fetching the details of storage array.", ex);
                // A StorageServerException thrown inside a task arrives wrapped in an
                // ExecutionException. It is unwrapped so callers see the declared type, while
                // other failures are rethrown as they are, and the remaining futures are then not
                // awaited.
                if (ex.getCause() instanceof StorageServerException) {
                    throw (StorageServerException) ex.getCause();
                } else {
                    throw ex;
                }
            }
            i++;
        }
        LOGGER.info("END - > getStorageArrayForHostMapping()");
        return mappedArrayIds;
    }

    /**
     * Returns true as soon as any datastore of any listed host sits on a volume of the given
     * controller, so later hosts are not fetched. An empty host list returns false without
     * contacting the array.
     */
    private Boolean checkHostStorageMappingExists(List<String> hostIds, String storageServerIP)
            throws StorageServerException, VCenterPropertyFetchException {
        LOGGER.info("START - > checkHostStorageMappingExists()");
        if (hostIds.isEmpty()) {
            return false;
        }
        Map<String, String> volumeWwns = getNaaNumbersForVolume(storageServerIP);
        /*
         * volumeWwns has volume wwns as keys with volume name as values.
         */
        for (String hostid : hostIds) {
            HostSystemVMware hostSystemVmware = hostDataService.getHostSystemManagedObjectInfo(hostid);
            List<ManagedObjectReference> dataStoreMors = hostSystemVmware.getDsArrayOfMOReference()
                    .getManagedObjectReference();
            for (ManagedObjectReference dataStoreMor : dataStoreMors) {
                DatastoreVMware datastoreVMware = datastoreDataService
                        .getDatastoreMangedObjectInfo(dataStoreMor.getValue());
                String volumeNaa = getDatastoreNaaNumber(datastoreVMware.getDatastoreInfo());
                if (volumeNaa != null && volumeWwns.containsKey(volumeNaa.toUpperCase(Locale.ENGLISH))) {
                    LOGGER.info("END - > checkHostStorageMappingExists()");
                    return true;
                }
            }
        }
        LOGGER.info("END - > checkHostStorageMappingExists()");
        return false;
    }

    /**
     * Reads host ids from the "value" array of the vCenter response, taking each entry's "host"
     * field. A parse error is logged and the ids collected before it are returned, so the list can
     * be partial or empty.
     */
    @Override
    public List<String> getHostsInCluster(String clsuterId) {
        LOGGER.info("START - > getHostsInCluster()");
        String hostsJson = vCenterApiService.getHostsByClusterId(AppContext.getVCenterIP(), clsuterId);
        List<String> hostIds = new ArrayList<>();
        try {
            JSONObject respJson = new JSONObject(hostsJson);
            if (respJson.has("value")) {
                JSONArray hosts = respJson.getJSONArray("value");
                for (int i = 0; i < hosts.length(); i++) {
                    JSONObject host = hosts.getJSONObject(i);
                    hostIds.add(host.getString("host"));
                }
            }
        } catch (JSONException ex) {
            LOGGER.error("Not able to parse the JSON respone", ex);
        }
        LOGGER.info("END - > getHostsInCluster()");
        return hostIds;
    }

    /**
     * Returns the protocol, NAA and VMFS UUID of one datastore as seen from one host. The
     * datastore's NAA must match a LUN of that host whose display name yields a protocol;
     * otherwise get returns null and name() throws a NullPointerException.
     */
    @Override
    public Map<String, String> getDatastoreInfoMountUnmount(String mountedHostId, String datastoreId)
            throws VCenterPropertyFetchException {
        LOGGER.info("START -> getDatastoreInfoMountUnmount({},{})", mountedHostId, datastoreId);
        Map<String, String> info = new HashMap<String, String>();
        HostSystemVMware hsvm = hostDataService.getHostSystemManagedObjectInfo(mountedHostId);
        List<ScsiLun> scsiLuns = hsvm.getConfig().getStorageDevice().getScsiLun();
        Map<String, InitiatorProtocol> lunProtocols = getLunProtocols(scsiLuns);
        DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(datastoreId);
        String volumeNaa = getDatastoreNaaNumber(datastoreVMware.getDatastoreInfo());
        info.put("protocol", lunProtocols.get(volumeNaa).name());
        info.put("naa", volumeNaa);
        info.put("vmfsUUID", datastoreVMware.getVmfsUUID());
        LOGGER.info("END -> getDatastoreInfoMountUnmount({},{})", mountedHostId, datastoreId);
        return info;
    }

    /**
     * Walks the controller objects in response order and overwrites ip with each one's address,
     * stopping after the first controller whose numeric health is 0. The result is therefore the
     * first healthy controller's IP, or the last controller's IP when none is healthy.
     */
    @Override
    public String getStorageControllerIPWithHealth(long serverID) throws StorageServerException {
        StorageArray storageArray = storageArrayService.getById(serverID);
        storageArray.getControllerIPA();
        String ip = "";
        RootResponse rootResponse = restClientService.sendRequest(storageArray.getControllerIPA(), String.class,
                RootResponse.class, requestBuilder.getControllerData());
        for (RootObject ro : rootResponse.getRootObjects()) {
            if (!ro.getBasetype().equalsIgnoreCase("controllers")) {
                continue;
            }
            // Reset for each controller so that an earlier healthy reading does not carry over to
            // the next controller.
            String health = "Degraded";
            for (Property p : ro.getProperties()) {
                if (p.getName().equalsIgnoreCase("health-numeric") && Integer.parseInt(p.getContent()) == 0) {
                    health = "OK";
                }
                if (p.getName().equalsIgnoreCase("ip-address") && !storageArray.isIsIPv6()) {
                    ip = p.getContent();
                }
                if (p.getName().equals("ip6-link-local-address") && storageArray.isIsIPv6()) {
                    // Keeps the part before the prefix length and adds brackets for use as a URL
                    // host, so "fe80::1/64" becomes "[fe80::1]".
                    ip = "[" + p.getContent().split("/")[0] + "]";
                }
            }
            if (health.equalsIgnoreCase("OK")) {
                // Controller found with health OK, now break.
                break;
            }
        }
        return ip;
    }

    /**
     * Keys are the part of each canonical name after its first dot, so "naa.X" gives "X", and a
     * name without a dot makes the split throw ArrayIndexOutOfBoundsException. The checks are
     * ordered because "Serial Attached SCSI" also contains "SCSI", so SAS must be tested before
     * iSCSI. LUNs matching none of the three texts get no entry.
     */
    private Map<String, InitiatorProtocol> getLunProtocols(List<ScsiLun> scsiLuns) {
        Map<String, InitiatorProtocol> lunProtocols = new HashMap<String, InitiatorProtocol>();
        for (ScsiLun scsiLun : scsiLuns) {
            if (scsiLun instanceof ScsiLun) {
                String naa = scsiLun.getCanonicalName().split("\\.")[1];
                if (scsiLun.getDisplayName().contains("Serial Attached SCSI")) {
                    lunProtocols.put(naa, InitiatorProtocol.SAS);
                } else if (scsiLun.getDisplayName().contains("SCSI")) {
                    lunProtocols.put(naa, InitiatorProtocol.iSCSI);
                } else if (scsiLun.getDisplayName().contains("Fibre Channel Disk")) {
                    lunProtocols.put(naa, InitiatorProtocol.FC);
                }
            }
        }
        return lunProtocols;
    }

    /**
     * Builds a map from host id to host name out of the vCenter host list. A parse failure is
     * logged and whatever was read up to that point is returned.
     */
    private Map<String, String> getHostsOnvCenter() {
        Map<String, String> hostsIdNameMap = new HashMap<String, String>();
        String response = vCenterApiService.getHosts(AppContext.getVCenterIP());
        try {
            JSONObject respJson = new JSONObject(response);
            if (respJson.has("value")) {
                JSONArray hosts = respJson.getJSONArray("value");
                for (int i = 0; i < hosts.length(); i++) {
                    JSONObject host = hosts.getJSONObject(i);
                    hostsIdNameMap.put(host.getString("host"), host.getString("name"));
                }
            }
        } catch (JSONException ex) {
            LOGGER.error("Error while parsing the json string");
        }
        return hostsIdNameMap;
    }

    /**
     * Uses the same NAA lookup as the mapping methods, for a single datastore, and returns null
     * for a non-VMFS datastore.
     */
    @Override
    public String getDatastoreNAAForDelete(String datastoreId) throws VCenterPropertyFetchException {
        LOGGER.info("IN - > getDatastoreNAAForDelete()");
        DatastoreVMware datastoreVMware = datastoreDataService.getDatastoreMangedObjectInfo(datastoreId);
        return getDatastoreNaaNumber(datastoreVMware.getDatastoreInfo());
    }

    /**
     * For a VMFS datastore, takes the part of each extent's disk name after its first dot, and
     * with several extents the last usable one wins. Names without a dot are logged and skipped,
     * which keeps any earlier value. Any other DatastoreInfo type returns null.
     */
    private String getDatastoreNaaNumber(DatastoreInfo datastoreInfo) {
        String naa = null;
        if (datastoreInfo instanceof VmfsDatastoreInfo) {
            List<HostScsiDiskPartition> hostScsiDiskPartitions = ((VmfsDatastoreInfo) datastoreInfo).getVmfs()
                    .getExtent();
            for (HostScsiDiskPartition hostScsiDiskPartition : hostScsiDiskPartitions) {
                if (hostScsiDiskPartition != null && hostScsiDiskPartition.getDiskName() != null
                        && !hostScsiDiskPartition.getDiskName().isEmpty()) {
                    try {
                        naa = hostScsiDiskPartition.getDiskName().split("\\.")[1];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOGGER.error("Naa Number not found in device name: {}", hostScsiDiskPartition.getDiskName());
                    }
                }
            }
        }
        return naa;
    }

    /**
     * retrieves the naa numbers of all volumes
     *
     * @param controllerIp IP of the storage controller to query
     * @return map of volume wwns to volume names
     * @throws StorageServerException
     */
    public Map<String, String> getNaaNumbersForVolume(String controllerIp) throws StorageServerException {
        // Maps each volume's WWN to its name.
        Map<String, String> wwns = new HashMap<>();
        LOGGER.info("Get WWNs for all volumes on storage controller: {}", controllerIp);
        // The request holds "show" with the value "volumes", followed by a parameter that carries
        // only the value "details".
        List<RequestParameter> parameters = new ArrayList<>();
        RequestParameter parameter = new RequestParameter();
        parameter.setName("show");
        parameter.setValue("volumes");
        parameters.add(parameter);
        parameter = new RequestParameter();
        parameter.setValue("details");
        parameters.add(parameter);
        RootResponse rootResponse = restClientService.sendRequest(controllerIp, String.class, RootResponse.class,
                parameters);
        for (RootObject ro : rootResponse.getRootObjects()) {
            String wwn = null;
            String name = null;
            // Each volumes object adds one entry. A missing WWN or name leaves null in that slot,
            // and a repeated WWN keeps the last name.
            if (ro.getBasetype().equalsIgnoreCase("volumes")) {
                for (Property p : ro.getProperties()) {
                    if (p.getName().equalsIgnoreCase("wwn")) {
                        wwn = p.getContent();
                    } else if (p.getName().equalsIgnoreCase("volume-name")) {
                        name = p.getContent();
                    }
                }
                wwns.put(wwn, name);
            }
        }
        return wwns;
    }

}
