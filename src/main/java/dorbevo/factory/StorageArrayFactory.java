/*
 * Translates parsed storage-array responses, which are trees of root objects each carrying a
 * basetype and named properties, into StorageArray entities, StorageArrayDTO fields and lists of
 * pool, disk, FRU and volume records. Each response-reading method first checks
 * isRootResponseEmpty, then walks the root objects, filters them by basetype and picks properties
 * by name. Sizes arrive as numeric values plus a block size carried on a blocks property, and
 * VCenterServerUtilities.getSizeToDsiplay turns them into display strings. The entity's IPv6 flag
 * is set from the discovery address in getStorageArrayEntityByDiscovery and must be in place
 * before getEntityFromResponseController, which uses it to choose between IPv4 and link-local
 * controller addresses. The DTO methods read the DTO's own IPv6 flag in the same way.
 */
package dorbevo.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

import dorbevo.dto.DatastoreVolumeDTO;
import dorbevo.dto.DiscoveryDTO;
import dorbevo.dto.DiskDTO;
import dorbevo.dto.FruDTO;
import dorbevo.dto.PoolDTO;
import dorbevo.dto.StorageArrayDTO;
import dorbevo.entity.StorageArray;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.util.AddressUtil;
import dorbevo.util.VCenterServerUtilities;

/**
 * Holds no mutable fields; every method works only on its arguments and the constants below.
 */
@Repository
public class StorageArrayFactory {

    private static final Logger LOGGER = Logger.getLogger(StorageArrayFactory.class.getSimpleName());

    private static final String TOTAL_SIZE_NUMERIC = "total-size-numeric";

    private static final String TOTAL_AVAIL_NUMERIC = "total-avail-numeric";

    /**
     * Basetype of the child objects nested under a pool. Their blocks properties supply the block
     * size used to format capacities, and their raidtype properties supply the pool's RAID list.
     */
    private static final String DISK_GROUPS = "disk-groups";

    private static final String HEALTH_NUMERIC = "health-numeric";

    // Indexed by the numeric health value reported by the array
    private static final List<String> HEALTH = Arrays.asList("OK", "Degraded", "Fault", "Unknown", "N/A");

    /**
     * Property holding the numeric size of a volume or drive, which is passed together with the
     * block size to getSizeToDsiplay.
     */
    private static final String SIZE_NUMERIC = "size-numeric";

    private static final String STORAGE_POOL_NAME = "storage-pool-name";

    /**
     * Updates the given entity in place with only the password from the discovery request.
     * Username, addresses and the IPv6 flag stay as they were, and the same instance is returned.
     */
    public StorageArray getStorageArrayEntity(StorageArray array, DiscoveryDTO discoveryDTO) {
        array.setPassword(discoveryDTO.getPassword());
        return array;
    }

    /**
     * Builds a fresh entity from a discovery request. The IPv6 flag set here later decides which
     * controller address property getEntityFromResponseController reads.
     */
    public StorageArray getStorageArrayEntityByDiscovery(DiscoveryDTO discoveryDTO) {

        StorageArray array = new StorageArray();

        array.setIsIPv6(AddressUtil.isIPv6Address(discoveryDTO.getStorageArrayIP()));
        array.setUsername(discoveryDTO.getUsername());
        array.setPassword(discoveryDTO.getPassword());

        return array;
    }

    /**
     * Fills the controller A and B addresses from a controller response, in which each root object
     * is one controller. An object whose controller-id is not A, including one with no
     * controller-id at all, is treated as controller B, so the last such object wins.
     */
    public StorageArray getEntityFromResponseController(RootResponse rootResponse, StorageArray array) {
        if (!isRootResponseEmpty(rootResponse)) {
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                boolean isA = false;
                // Stops at the first controller-id property, so only its value decides and any
                // later duplicate is ignored.
                for (Property property : rootObject.getProperties()) {
                    if (!property.getName().equals("controller-id")) {
                        continue;
                    }
                    if (property.getContent().equals("A")) {
                        isA = true;
                    }
                    break;
                }

                if (isA) {
                    // Takes the first address property that matches the array's address family.
                    // For IPv6 the link-local value has its prefix length cut off and is
                    // bracketed, so fe80::1/64 becomes [fe80::1].
                    for (Property property : rootObject.getProperties()) {
                        if (property.getName().equals("ip-address") && !array.isIsIPv6()) {
                            array.setControllerIPA(property.getContent());
                            break;
                        } else if (property.getName().equals("ip6-link-local-address") && array.isIsIPv6()) {
                            array.setControllerIPA("[" + property.getContent().split("/")[0] + "]");
                            break;
                        }
                    }
                } else {
                    // Same selection as above, stored as controller B.
                    for (Property property : rootObject.getProperties()) {
                        if (property.getName().equals("ip-address") && !array.isIsIPv6()) {
                            array.setControllerIPB(property.getContent());
                            break;
                        } else if (property.getName().equals("ip6-link-local-address") && array.isIsIPv6()) {
                            array.setControllerIPB("[" + property.getContent().split("/")[0] + "]");
                            break;
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Copies only id and username into the given DTO and returns that same DTO; the setDTOFrom
     * methods fill the other fields.
     */
    public StorageArrayDTO getDTOFromEntity(StorageArray array, StorageArrayDTO dto) {
        dto.setId(array.getId());
        dto.setUsername(array.getUsername());
        return dto;
    }

    /**
     * Builds a new volume DTO carrying the array's id, system name and both controller addresses
     * exactly as stored on the entity.
     */
    public DatastoreVolumeDTO getDatastoreVolumeDTOFromEntity(StorageArray array) {
        DatastoreVolumeDTO dto = new DatastoreVolumeDTO();
        dto.setStorageId(array.getId());
        dto.setStorageName(array.getSystemName());
        dto.setControllerIPA(array.getControllerIPA());
        dto.setControllerIPB(array.getControllerIPB());
        return dto;
    }

    /**
     * Fills the DTO's controller address list and combined health from a controller response. A
     * non-empty call replaces the list with a new one, while an empty response leaves the DTO
     * unchanged.
     */
    public void setDTOFromResponseController(RootResponse rootResponse, StorageArrayDTO dto) {
        if (!isRootResponseEmpty(rootResponse)) {
            String nameA = null;
            String nameB = null;
            String ipA = null;
            String ipB = null;
            String healthA = null;
            String healthB = null;
            dto.setControllerIP(new ArrayList<>());
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                // Properties are flattened into a map, so a repeated property name keeps its last
                // value.
                Map<String, String> propMap = new HashMap<>();
                for (Property property : rootObject.getProperties()) {
                    propMap.put(property.getName(), property.getContent());
                }
                // Any object not reporting controller-id A goes to the B slot. A later such object
                // overwrites nameB, ipB and healthB but still adds its own entry to the address
                // list.
                if (propMap.containsKey("controller-id") && propMap.get("controller-id").equals("A")) {

                    nameA = propMap.get("controller-id");
                    // For IPv6 the ip6-link-local-address property must be present. Its prefix
                    // length is dropped and the address is bracketed, the same way as in
                    // getEntityFromResponseController.
                    ipA = dto.isIsIPv6() ? "[" + propMap.get("ip6-link-local-address").split("/")[0] + "]" : propMap.get("ip-address");
                    // Each list entry pairs the controller id with its address, for example
                    // A-10.0.0.1.
                    dto.getControllerIP().add(nameA + "-" + ipA);
                    healthA = propMap.get("health");
                } else {
                    nameB = propMap.get("controller-id");
                    ipB = dto.isIsIPv6() ? "[" + propMap.get("ip6-link-local-address").split("/")[0] + "]" : propMap.get("ip-address");
                    dto.getControllerIP().add(nameB + "-" + ipB);
                    healthB = propMap.get("health");
                }

            }
            // Health reads like A-OK  B-Degraded, with two spaces between the halves. A controller
            // absent from the response shows as null-null, because the unset locals concatenate as
            // the text null.
            dto.setHealth(nameA + "-" + healthA + "  " + nameB + "-" + healthB);
        }
    }

    /**
     * Builds one PoolDTO for each root object of basetype pools and skips other basetypes. Name,
     * serial, type, thresholds and health are copied as text. The two numeric totals are parsed
     * and formatted with a block size taken from the pool's disk groups.
     */
    public List<PoolDTO> getPoolsDTOFromPools(RootResponse rootResponse) {
        List<PoolDTO> pools = new ArrayList<>();
        if (!isRootResponseEmpty(rootResponse)) {

            for (RootObject rootObject : rootResponse.getRootObjects()) {
                if (rootObject.getBasetype().equalsIgnoreCase("pools")) {
                    PoolDTO dto = new PoolDTO();
                    long totalSize = 0;
                    long totalAvalSize = 0;
                    Set<Integer> blockSize = new HashSet<>();
                    for (Property property : rootObject.getProperties()) {
                        if (property.getName().equalsIgnoreCase("name")) {
                            dto.setName(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase("serial-number")) {
                            dto.setSerialNumber(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase("storage-type")) {
                            dto.setStorageType(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase(TOTAL_SIZE_NUMERIC)) {
                            // Long.parseLong throws NumberFormatException on non-numeric content,
                            // and that ends the whole call.
                            totalSize = Long.parseLong(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase(TOTAL_AVAIL_NUMERIC)) {
                            totalAvalSize = Long.parseLong(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase("low-threshold")) {
                            dto.setLowThreshold(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase("middle-threshold")) {
                            dto.setMiddleThreshold(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase("high-threshold")) {
                            dto.setHighThreshold(property.getContent());
                        }
                        if (property.getName().equalsIgnoreCase("health")) {
                            dto.setHealth(property.getContent());
                        }

                    }
                    // Collects the distinct block sizes from the blocks properties of the pool's
                    // disk-group children. The size is read from the property's blocksize
                    // attribute, not from its content.
                    rootObject.getRootObjects().stream().filter(diskGrouips -> diskGrouips.getBasetype().equalsIgnoreCase(DISK_GROUPS)).forEach(diskGrouips -> {
                        diskGrouips.getProperties().stream().filter(property -> property.getName().equalsIgnoreCase("blocks")).forEach(property -> {
                            blockSize.add(Integer.parseInt(property.getBlocksize()));
                        });
                    });

                    // Uses whichever element the set iterator yields first. The set must hold at
                    // least one entry, or next throws NoSuchElementException.
                    dto.setTotalSize(VCenterServerUtilities.getSizeToDsiplay(totalSize, blockSize.iterator().next()));
                    dto.setFreeCapacity(VCenterServerUtilities.getSizeToDsiplay(totalAvalSize, blockSize.iterator().next()));
                    Set<String> raidTypes = new HashSet<>();
                    rootObject.getRootObjects().stream().filter(diskGrouips -> diskGrouips.getBasetype().equalsIgnoreCase("disk-groups")).forEach(diskGrouips -> {
                        diskGrouips.getProperties().stream().filter(property -> property.getName().equalsIgnoreCase("raidtype")).forEach(property -> {
                            raidTypes.add(property.getContent());
                        });
                    });

                    // Strips the brackets from the set's text form, so a set holding RAID5 and
                    // RAID6 gives RAID5, RAID6 in hash-set order. An empty set gives an empty
                    // string.
                    dto.setRaidTypes(raidTypes.isEmpty() ? "" : raidTypes.toString().substring(1, raidTypes.toString().length() - 1));
                    pools.add(dto);
                }
            }
        }
        return pools;
    }

    /**
     * Maps each enclosure-fru object to a FruDTO and skips objects of other basetypes. Fields
     * whose property is absent are not set at all.
     */
    public List<FruDTO> getFruDTOFromFru(RootResponse rootResponse) {
        List<FruDTO> frus = new ArrayList<>();

        if (!isRootResponseEmpty(rootResponse)) {

            for (RootObject rootObject : rootResponse.getRootObjects()) {
                if (rootObject.getBasetype().equalsIgnoreCase("enclosure-fru")) {
                    FruDTO dto = new FruDTO();
                    Map<String, String> propMap = new HashMap<>();
                    for (Property property : rootObject.getProperties()) {
                        propMap.put(property.getName(), property.getContent());
                    }
                    if (propMap.containsKey("name")) {
                        dto.setName(propMap.get("name"));
                    }

                    if (propMap.containsKey("serial-number")) {
                        dto.setSerialNumber(propMap.get("serial-number"));
                    }

                    if (propMap.containsKey("description")) {
                        dto.setDescription(propMap.get("description"));
                    }

                    if (propMap.containsKey("fru-status")) {
                        dto.setFruStatus(propMap.get("fru-status"));
                    }

                    frus.add(dto);
                }
            }
        }
        return frus;
    }

    /**
     * Returns one map for each virtual volume whose name is in availableVolumes, with the keys
     * name, pool, health, totalSize, size and unit. A root object of another basetype keeps
     * isVirtual false and is never added.
     */
    public List<Map<String, String>> getVolumesDetails(RootResponse rootResponse, Set<String> availableVolumes) {
        LOGGER.info("START - getVolumesDetails()");
        List<Map<String, String>> volumes = new ArrayList<>();
        if (!isRootResponseEmpty(rootResponse)) {
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                Map<String, String> dto = new HashMap<>();
                boolean isAvailable = true;
                boolean isVirtual = false;
                if (rootObject.getBasetype().equalsIgnoreCase("volumes")) {

                    long totalSize = 0;
                    Integer blockSize = 0;
                    for (Property p : rootObject.getProperties()) {
                        if (p.getName().equalsIgnoreCase("volume-name")) {
                            dto.put("name", p.getContent());
                            // A name outside the set stops the loop at once. The volume is dropped
                            // in that case, so the properties left unread do not matter.
                            if (!availableVolumes.contains(p.getContent())) {
                                isAvailable = false;
                                break;
                            }
                        }
                        // Only storage-type-numeric equal to 1 marks a volume as virtual. Any
                        // other value, or no such property, leaves the volume out of the result.
                        if (p.getName().equalsIgnoreCase("storage-type-numeric") && p.getContent().equalsIgnoreCase("1"))
                            isVirtual = true;

                        if (p.getName().equalsIgnoreCase(SIZE_NUMERIC)) {
                            totalSize = Long.parseLong(p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase("blocks")) {
                            blockSize = Integer.parseInt(p.getBlocksize());
                        }
                        if (p.getName().equalsIgnoreCase(STORAGE_POOL_NAME)) {
                            dto.put("pool", p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase(HEALTH_NUMERIC)) {
                            // Maps the numeric health through HEALTH, so 1 gives Degraded. A value
                            // outside 0 to 4 throws IndexOutOfBoundsException.
                            dto.put("health", HEALTH.get(Integer.parseInt(p.getContent())));
                        }

                    }
                    // When the size or blocks property is missing, zero is passed in its place.
                    String dispalySize = VCenterServerUtilities.getSizeToDsiplay(totalSize, blockSize);
                    dto.put("totalSize", dispalySize);
                    // Expects the display to hold a number and a unit separated by a space, as in
                    // the 0 GB fallback used below, giving size 0 and unit GB for that text.
                    dto.put("size", dispalySize.split(" ")[0]);
                    dto.put("unit", dispalySize.split(" ")[1]);
                }
                if (isAvailable && isVirtual)
                    volumes.add(dto);
            }
        }
        LOGGER.info("END - getVolumesDetails()");
        return volumes;
    }

    /**
     * Builds a DiskDTO for each drives object. Serial, location, pool, model and vendor are copied
     * as text, and health-numeric is mapped through HEALTH. The size is formatted with the drive's
     * own block size, and zero stands in for either number when its property is absent.
     */
    public List<DiskDTO> getDisks(RootResponse rootResponse) {
        List<DiskDTO> disks = new ArrayList<>();
        if (!isRootResponseEmpty(rootResponse)) {
            for (RootObject ro : rootResponse.getRootObjects()) {
                if (ro.getBasetype().equalsIgnoreCase("drives")) {
                    DiskDTO dTO = new DiskDTO();
                    int blockSize = 0;
                    long size = 0;
                    for (Property p : ro.getProperties()) {
                        if (p.getName().equalsIgnoreCase("serial-number")) {
                            dTO.setSerialNumber(p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase("blocks")) {
                            blockSize = Integer.parseInt(p.getBlocksize());
                        }
                        if (p.getName().equalsIgnoreCase("location")) {
                            dTO.setLocation(p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase(SIZE_NUMERIC)) {
                            size = Long.parseLong(p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase(HEALTH_NUMERIC)) {
                            dTO.setHealth(HEALTH.get(Integer.parseInt(p.getContent())));
                        }
                        if (p.getName().equalsIgnoreCase(STORAGE_POOL_NAME)) {
                            dTO.setStoragePool(p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase("model")) {
                            dTO.setModel(p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase("vendor")) {
                            dTO.setVendor(p.getContent());
                        }
                    }
                    dTO.setSize(VCenterServerUtilities.getSizeToDsiplay(size, blockSize));
                    disks.add(dTO);
                }
            }
        }
        return disks;
    }

    /**
     * Sums capacity across all root objects in the response, whatever their basetype, and writes
     * the array-wide totals into the DTO. An empty response leaves both capacities untouched.
     */
    public void setDTOFromResponsePools(RootResponse rootResponse, StorageArrayDTO dto) {
        long totalAvail = 0;
        long totalSize = 0;
        Set<Integer> blockSize = new HashSet<>();
        if (!isRootResponseEmpty(rootResponse)) {
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                Map<String, String> propMap = new HashMap<>();
                for (Property properties : rootObject.getProperties()) {
                    propMap.put(properties.getName(), properties.getContent());
                    // Block sizes from disk-group children are gathered into one set for the whole
                    // array, and the set keeps each distinct size only once however often it is
                    // reached.
                    rootObject.getRootObjects().stream()
                            .filter(diskGrouips -> diskGrouips.getBasetype().equalsIgnoreCase(DISK_GROUPS))
                            .forEach(diskGrouips -> {
                                diskGrouips.getProperties().stream()
                                        .filter(property -> property.getName()
                                                .equalsIgnoreCase("blocks"))
                                        .forEach(property -> {
                                            blockSize.add(Integer.parseInt(property.getBlocksize()));
                                        });
                            });
                }
                // Totals accumulate across objects, so pools of 1000 and 3000 give 4000. Both
                // totals are then formatted with a single block size taken from the set.
                if (propMap.containsKey(TOTAL_SIZE_NUMERIC)) {
                    totalSize += Long.parseLong(propMap.get(TOTAL_SIZE_NUMERIC));
                }

                if (propMap.containsKey(TOTAL_AVAIL_NUMERIC)) {
                    totalAvail += Long.parseLong(propMap.get(TOTAL_AVAIL_NUMERIC));
                }
            }

            // A nonzero total is formatted with its free space, which may be zero on a fully
            // allocated array.
            if (totalSize != 0) {
                dto.setTotalCapacity(VCenterServerUtilities.getSizeToDsiplay(totalSize, blockSize.iterator().next()));
                dto.setFreeCapacity(VCenterServerUtilities.getSizeToDsiplay(totalAvail, blockSize.iterator().next()));
            } else {
                // A zero total, including the case where no object reports one, falls back to
                // fixed 0 GB strings and never reads the block-size set.
                dto.setTotalCapacity("0 GB");
                dto.setFreeCapacity("0 GB");

            }

        }
    }

    /**
     * Copies the midplane serial number and the system name from a system response. Names are
     * compared case-sensitively, and when several objects carry them the last one read wins.
     */
    public StorageArray getEntityFromResponseSystem(RootResponse rootResponse, StorageArray storageArray) {
        if (!isRootResponseEmpty(rootResponse)) {
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                for (Property property : rootObject.getProperties()) {
                    if (property.getName().equals("midplane-serial-number")) {
                        storageArray.setSerialNumber(property.getContent());
                    }
                    if (property.getName().equals("system-name")) {
                        storageArray.setSystemName(property.getContent());
                    }
                }
            }
        }
        return storageArray;
    }

    /**
     * Sets the system name and the mapped health on the DTO. health-numeric goes through HEALTH,
     * so 0 gives OK, and later objects override earlier ones.
     */
    public void setDTOFromSystem(RootResponse rootResponse, StorageArrayDTO dto) {
        if (!isRootResponseEmpty(rootResponse)) {
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                for (Property property : rootObject.getProperties()) {
                    if (property.getName().equals("system-name")) {
                        dto.setSystemName(property.getContent());
                    } else if (property.getName().equals(HEALTH_NUMERIC)) {
                        dto.setHealth(HEALTH.get(Integer.parseInt(property.getContent())));
                    }
                }
            }
        }
    }

    /**
     * Builds the hardware version from the bundle-version of each versions object, with pieces
     * appended in response order, as in A-x B-y. An empty response leaves the field untouched, and
     * a response with no matching objects sets an empty string.
     */
    public void setSystemHardwareVersion(RootResponse rootResponse, StorageArrayDTO dto) {
        if (!isRootResponseEmpty(rootResponse)) {
            StringBuilder version = new StringBuilder();
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                for (Property property : getProperties("versions", rootObject)) {
                    if (property.getName().equals("bundle-version")) {
                        getVersion(version, rootObject, property);

                    }
                }
            }
            dto.setHardwareVersion(version.toString());
        }
    }

    /**
     * Returns the object's properties only when its basetype matches, ignoring case. Otherwise it
     * returns an empty list, so the caller's loop does nothing.
     */
    private List<Property> getProperties(final String basetype, final RootObject rootObject) {
        if (rootObject.getBasetype().equalsIgnoreCase(basetype)) {
            return rootObject.getProperties();
        }
        return new ArrayList<>();
    }

    /**
     * Appends controller A's version as A-value, and controller B's as a space followed by
     * B-value. Objects with any other name add nothing, and the same builder is returned.
     */
    private StringBuilder getVersion(final StringBuilder version, final RootObject rootObject, final Property property) {
        if (rootObject.getName().equalsIgnoreCase("controller-a-versions")) {
            version.append("A").append("-").append(property.getContent());
        } else if (rootObject.getName().equalsIgnoreCase("controller-b-versions")) {
            version.append(" B").append("-").append(property.getContent());
        }
        return version;
    }

    /**
     * Returns a new entity holding only the username and password of the given one. Id, addresses
     * and the IPv6 flag are not copied.
     */
    public StorageArray getDTOFromEntity(StorageArray storageArray) {
        StorageArray array = new StorageArray();
        array.setUsername(storageArray.getUsername());
        array.setPassword(storageArray.getPassword());
        return array;
    }

    /**
     * True for a null response, a null object list or an empty list, so each reader skips its loop
     * in any of these cases.
     */
    private boolean isRootResponseEmpty(RootResponse rootResponse) {
        if (rootResponse != null && rootResponse.getRootObjects() != null && !rootResponse.getRootObjects().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Like getVolumesDetails, but keeps every virtual volume and marks each with isMapped. When
     * details has at least two entries, index 0 is a set of volume names whose membership sets
     * hasSnapshots, and index 1 maps volume names to creation dates.
     */
    public List<Map<String, String>> getAllVolumeDetails(RootResponse rootResponse, Set<String> nonMappedVolumes, List<Object> details) {
        List<Map<String, String>> volumes = new ArrayList<>();
        Set<String> baseVolumes = null;
        Map<String, String> snapshotDetails = null;
        if (details != null && details.size() > 1) {
            baseVolumes = (Set<String>) details.get(0);
            snapshotDetails = (Map<String, String>) details.get(1);
        }

        if (!isRootResponseEmpty(rootResponse)) {
            for (RootObject rootObject : rootResponse.getRootObjects()) {
                Map<String, String> dto = new HashMap<>();
                boolean isVirtual = false;
                boolean isMapped = false;
                boolean hasSnapshots = false;
                String volumeType = "";
                String creationDate = "";
                String volumeName = "";
                if (rootObject.getBasetype().equalsIgnoreCase("volumes")) {

                    long totalSize = 0;
                    Integer blockSize = 0;
                    for (Property p : rootObject.getProperties()) {
                        if (p.getName().equalsIgnoreCase("volume-name")) {
                            dto.put("name", p.getContent());
                            volumeName = p.getContent();
                            // isMapped is the inverse of membership in nonMappedVolumes, so a
                            // volume named in that set is reported as not mapped.
                            if (!nonMappedVolumes.contains(volumeName)) {
                                isMapped = true;
                            }
                        }
                        if (p.getName().equalsIgnoreCase("volume-type"))
                            volumeType = p.getContent();
                        if (p.getName().equalsIgnoreCase("storage-type-numeric") && p.getContent().equalsIgnoreCase("1"))
                            isVirtual = true;

                        if (p.getName().equalsIgnoreCase(SIZE_NUMERIC)) {
                            totalSize = Long.parseLong(p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase("blocks")) {
                            blockSize = Integer.parseInt(p.getBlocksize());
                        }
                        if (p.getName().equalsIgnoreCase(STORAGE_POOL_NAME)) {
                            dto.put("pool", p.getContent());
                        }
                        if (p.getName().equalsIgnoreCase(HEALTH_NUMERIC)) {
                            dto.put("health", HEALTH.get(Integer.parseInt(p.getContent())));
                        }

                    }
                    String dispalySize = VCenterServerUtilities.getSizeToDsiplay(totalSize, blockSize);
                    dto.put("totalSize", dispalySize);
                    dto.put("size", dispalySize.split(" ")[0]);
                    dto.put("unit", dispalySize.split(" ")[1]);
                    dto.put("isMapped", String.valueOf(isMapped));

                    // Only base or snapshot volumes get type, hasSnapshots and creationDate. These
                    // steps read baseVolumes and snapshotDetails, which are filled only from a
                    // details list of at least two entries.
                    if (!StringUtils.isEmpty(volumeType) && (volumeType.equalsIgnoreCase("base") || volumeType.equalsIgnoreCase("snapshot"))) {
                        dto.put("type", volumeType);
                        // hasSnapshots is true exactly when the name is in baseVolumes. In both
                        // branches the creation date comes from snapshotDetails and stays an empty
                        // string when the name is absent.
                        if (!baseVolumes.contains(volumeName)) {
                            hasSnapshots = false;
                            if (snapshotDetails.containsKey(volumeName)) {
                                creationDate = snapshotDetails.get(volumeName);
                            }
                        } else {
                            hasSnapshots = true;
                            if (snapshotDetails.containsKey(volumeName)) {
                                creationDate = snapshotDetails.get(volumeName);
                            }
                        }
                        dto.put("hasSnapshots", String.valueOf(hasSnapshots));
                        dto.put("creationDate", creationDate);
                    }


                }
                // Non-volume objects and non-virtual volumes are dropped. Unlike
                // getVolumesDetails, no name filter applies here.
                if (isVirtual) {
                    volumes.add(dto);
                }
            }
        }
        LOGGER.info("END - getAllVolumesDetails()");
        return volumes;
    }


}
