// Stand-in: a vCenter server for the plug-in's runs and tests (vCenter commands other machines and can't be had here).
package standin.vcenter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vmware.vim25.*;

import standin.array.ArrayModel;

/**
 * The whole vCenter: inventory, sessions, tasks, events, alarms, roles, extensions and the storage
 * rules. It implements the vim25 port itself (VimServer only carries calls over the wire), so tests
 * may also call it directly. Every method holds the model lock; the array's lock is taken inside
 * it, never the other way round.
 *
 * Storage: a host sees a LUN iff, at its adapter's last rescan, the array mapped it to one of that
 * adapter's logged-in initiators. The VMFS header of a LUN lives in the array's per-volume content
 * blob (an immutable {@link Vmfs}), so array copies and snapshots carry it along.
 */
public final class VCenterModel implements VimPortType {

    /** A fault the called method does not declare: reaches the client as a SOAPFaultException. */
    public static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final String name;

        Fault(String name, String message) {
            super(message);
            this.name = name;
        }
    }

    /** The VMFS header written on a LUN. Immutable: array copies share the reference. */
    static final class Vmfs {
        final String uuid, label;
        final int version;
        final List<String> extents; // WWNs (upper-case) the file system was made on
        final long bytes;

        Vmfs(String uuid, String label, int version, List<String> extents, long bytes) {
            this.uuid = uuid;
            this.label = label;
            this.version = version;
            this.extents = List.copyOf(extents);
            this.bytes = bytes;
        }
    }

    static final class Datacenter {
        final String id, name, num;

        Datacenter(JSONObject d) {
            id = d.optString("id");
            name = d.optString("name");
            num = id.substring(id.lastIndexOf('-') + 1);
        }
    }

    static final class Compute {
        final String id, name;
        final boolean cluster;
        final Datacenter dc;
        final List<Host> hosts = new ArrayList<>();

        Compute(JSONObject c, Datacenter dc) {
            id = c.optString("id");
            name = c.optString("name");
            cluster = c.optBoolean("cluster");
            this.dc = dc;
        }

        String type() {
            return cluster ? "ClusterComputeResource" : "ComputeResource";
        }
    }

    static final class Host {
        final String id, name, num, apiVersion;
        final Compute parent;
        final HostStorage storage;
        String connection;

        Host(JSONObject h, Compute parent) {
            id = h.optString("id");
            name = h.optString("name");
            num = id.substring(id.lastIndexOf('-') + 1);
            apiVersion = h.optString("apiVersion", "6.7");
            connection = h.optString("connectionState", "CONNECTED");
            this.parent = parent;
            storage = new HostStorage(h);
        }
    }

    static final class Vm {
        final String id, name;
        final Host host;
        boolean poweredOn, toolsRunning;
        final Set<String> vmfs = new LinkedHashSet<>(); // uuids of the datastores it lives on
        final Map<String, String> snapshots = new LinkedHashMap<>(); // id -> name
        final List<String> history = new ArrayList<>();

        Vm(JSONObject v, Host host) {
            id = v.optString("id");
            name = v.optString("name");
            this.host = host;
            poweredOn = v.optString("powerState", "poweredOn").equals("poweredOn");
            toolsRunning = v.optBoolean("toolsRunning", true);
        }
    }

    static final class Datastore {
        final String id, uuid;
        String name;
        int version;
        List<String> extents;
        long capacity;
        final long used;
        final Map<String, boolean[]> mounts = new LinkedHashMap<>(); // host id -> {mounted, accessible}

        Datastore(String id, Vmfs v) {
            this.id = id;
            this.uuid = v.uuid;
            this.name = v.label;
            this.version = v.version;
            this.extents = v.extents;
            this.capacity = v.bytes;
            this.used = Math.min(v.bytes, 1L << 30); // file system overhead
        }
    }

    /** A task as tests read it (a copy taken under the lock). */
    public static final class Task {
        public final String key, descriptionId, entity, initiatedBy;
        public TaskInfoState state = TaskInfoState.QUEUED;
        public Object result;
        public LocalizedMethodFault error;
        public LocalizableMessage description;
        public List<Integer> progress = new ArrayList<>();
        public long queueTime = System.currentTimeMillis(), startTime, completeTime;

        Task(String key, String descriptionId, String entity, String initiatedBy) {
            this.key = key;
            this.descriptionId = descriptionId;
            this.entity = entity;
            this.initiatedBy = initiatedBy;
        }

        Task copy() {
            Task t = new Task(key, descriptionId, entity, initiatedBy);
            t.state = state;
            t.result = result;
            t.error = error;
            t.description = description;
            t.progress = new ArrayList<>(progress);
            t.queueTime = queueTime;
            t.startTime = startTime;
            t.completeTime = completeTime;
            return t;
        }

        /** The error's localized message ("ERROR::…"), or null. */
        public String errorMessage() {
            return error == null ? null : error.getLocalizedMessage();
        }
    }

    public static final class Alarm {
        public final String id;
        public final ManagedObjectReference entity;
        public final AlarmSpec spec;
        public ManagedEntityStatus status = ManagedEntityStatus.GREEN;

        Alarm(String id, ManagedObjectReference entity, AlarmSpec spec) {
            this.id = id;
            this.entity = entity;
            this.spec = spec;
        }
    }

    /** A datastore as tests read it (a copy taken under the lock). */
    public static final class DatastoreState {
        public final String id, uuid, name;
        public final long capacity, freeSpace;
        public final List<String> naa = new ArrayList<>();
        public final Map<String, Boolean> mounted = new LinkedHashMap<>(), accessible = new LinkedHashMap<>();
        public final List<String> vms = new ArrayList<>();

        DatastoreState(Datastore d) {
            id = d.id;
            uuid = d.uuid;
            name = d.name;
            capacity = d.capacity;
            freeSpace = d.capacity - d.used;
            for (String w : d.extents) {
                naa.add(HostStorage.naa(w));
            }
            d.mounts.forEach((h, m) -> {
                mounted.put(h, m[0]);
                accessible.put(h, m[1]);
            });
        }
    }

    static final class Session {
        final String cookie;
        String key, user;

        Session(String cookie) {
            this.cookie = cookie;
        }
    }

    static final String ROOT = "group-d1";
    static final List<String> SYSTEM_PRIVILEGES = List.of("System.Anonymous", "System.View", "System.Read",
            "Global.Settings", "Global.LogEvent", "Datastore.Browse", "Datastore.AllocateSpace", "Datastore.Config",
            "Datastore.Delete", "Datastore.Rename", "Host.Config.Storage", "Extension.Register", "Task.Create",
            "VirtualMachine.State.CreateSnapshot", "VirtualMachine.State.RemoveSnapshot");

    final ArrayModel array;
    final ThreadLocal<Session> current = new ThreadLocal<>();

    final Map<String, String> credentials = new LinkedHashMap<>(); // lower-case user -> password
    final Map<String, Session> sessions = new HashMap<>(); // cookie -> session
    final Set<String> restSessions = new LinkedHashSet<>();
    final Map<String, Datacenter> datacenters = new LinkedHashMap<>();
    final Map<String, Compute> computes = new LinkedHashMap<>();
    final Map<String, Host> hosts = new LinkedHashMap<>();
    final Map<String, Vm> vms = new LinkedHashMap<>();
    final Map<String, Vm> snapshotOwner = new HashMap<>();
    final Map<String, Datastore> datastores = new LinkedHashMap<>();
    final Map<String, Task> tasks = new LinkedHashMap<>();
    final List<EventEx> events = new ArrayList<>();
    final Map<String, Alarm> alarms = new LinkedHashMap<>();
    final Map<Integer, AuthorizationRole> roles = new LinkedHashMap<>();
    final Map<Integer, List<String>> rolePrivileges = new HashMap<>();
    final Set<String> privileges = new LinkedHashSet<>(SYSTEM_PRIVILEGES);
    final Map<String, Extension> extensions = new LinkedHashMap<>();
    final Map<String, String[]> views = new HashMap<>(); // view id -> {container type, value, recursive, types...}
    final Map<String, String[]> services = new LinkedHashMap<>(); // vmon name -> {state, health}
    int serenityDeletes;
    private int nextDatastore = 101, nextTask = 1001, nextEvent = 5001, nextAlarm = 301, nextSnapshot = 1,
            nextRole = 1001, nextView = 1;

    public VCenterModel(JSONObject seed, ArrayModel array) {
        this.array = array;
        for (JSONObject c : list(seed, "credentials")) {
            credentials.put(c.optString("user").toLowerCase(Locale.ROOT), c.optString("password"));
        }
        for (JSONObject d : list(seed, "datacenters")) {
            Datacenter dc = new Datacenter(d);
            datacenters.put(dc.id, dc);
            for (JSONObject c : list(d, "computeResources")) {
                Compute cr = new Compute(c, dc);
                computes.put(cr.id, cr);
                for (JSONObject h : list(c, "hosts")) {
                    Host host = new Host(h, cr);
                    cr.hosts.add(host);
                    hosts.put(host.id, host);
                }
            }
        }
        for (Host h : hosts.values()) { // boot: each connected host logs in and scans its adapters
            if (h.connection.equals("CONNECTED")) {
                h.storage.adapters.forEach(a -> h.storage.rescan(a, array));
            }
        }
        evaluateAll();
        for (JSONObject v : list(seed, "vms")) {
            Vm vm = new Vm(v, hosts.get(v.optString("host")));
            vms.put(vm.id, vm);
        }
        String[][] system = {{"-1", "Admin"}, {"-2", "ReadOnly"}, {"-3", "View"}, {"-4", "Anonymous"},
            {"-5", "NoAccess"}};
        for (String[] r : system) {
            role(Integer.parseInt(r[0]), r[1], r[1].equals("Admin") ? new ArrayList<>(privileges)
                    : r[1].equals("NoAccess") ? List.of() : List.of("System.Anonymous", "System.View", "System.Read"));
        }
        for (JSONObject s : list(seed, "vmonServices")) {
            services.put(s.optString("name"), new String[] {s.optString("state", "STARTED"),
                s.optString("health", "HEALTHY")});
        }
    }

    static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    // ==== Helpers ===================================================================================

    static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference m = new ManagedObjectReference();
        m.setType(type);
        m.setValue(value);
        return m;
    }

    static Fault fault(String name, String message) {
        return new Fault(name, message);
    }

    static Fault gone(ManagedObjectReference m) {
        return fault("ManagedObjectNotFound", "The object 'vim." + (m == null ? "null" : m.getType() + ":"
                + m.getValue()) + "' has already been deleted or has not been completely created");
    }

    static NotFoundFaultMsg notFound(String what) {
        return new NotFoundFaultMsg("The object or item referred to could not be found: " + what);
    }

    static Fault invalidArgument(String what) {
        return fault("InvalidArgument", "A specified parameter was not correct: " + what);
    }

    static XMLGregorianCalendar now() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        } catch (Exception e) {
            return null;
        }
    }

    private void role(int id, String name, List<String> privs) {
        AuthorizationRole r = new AuthorizationRole();
        r.setRoleId(id);
        r.setName(name);
        roles.put(id, r);
        rolePrivileges.put(id, new ArrayList<>(privs));
    }

    private void expect(ManagedObjectReference m, String type) {
        if (m == null || !type.equals(m.getType()) || !exists(m)) {
            throw gone(m);
        }
    }

    private String user() {
        Session s = current.get();
        return s == null ? null : s.user;
    }

    /** The host behind a HostStorageSystem / HostDatastoreSystem reference; it must be connected. */
    private Host hostOf(ManagedObjectReference system, String type) {
        Host h = null;
        if (system != null && type.equals(system.getType()) && system.getValue() != null) {
            String prefix = type.equals("HostStorageSystem") ? "storageSystem-" : "datastoreSystem-";
            if (system.getValue().startsWith(prefix)) {
                h = hosts.get("host-" + system.getValue().substring(prefix.length()));
            }
        }
        if (h == null) {
            throw gone(system);
        }
        if (!h.connection.equals("CONNECTED")) {
            throw fault("HostNotConnected", "Unable to communicate with the remote host, since it is disconnected.");
        }
        return h;
    }

    private Datastore datastore(ManagedObjectReference m) {
        Datastore d = m == null || !"Datastore".equals(m.getType()) ? null : datastores.get(m.getValue());
        if (d == null) {
            throw gone(m);
        }
        return d;
    }

    private Datastore byUuid(String uuid) {
        for (Datastore d : datastores.values()) {
            if (d.uuid.equals(uuid)) {
                return d;
            }
        }
        return null;
    }

    private Datastore byName(String name) {
        for (Datastore d : datastores.values()) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    private Vmfs header(String wwn) {
        Object c = array.content(wwn);
        return c instanceof Vmfs ? (Vmfs) c : null;
    }

    private static String newVmfsUuid() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return String.format("%08x-%08x-%04x-%012x", System.currentTimeMillis() / 1000, r.nextInt(),
                r.nextInt(0x10000), r.nextLong(1L << 48));
    }

    private List<Vm> vmsOn(Datastore d) {
        List<Vm> out = new ArrayList<>();
        for (Vm vm : vms.values()) {
            if (vm.vmfs.contains(d.uuid)) {
                out.add(vm);
            }
        }
        return out;
    }

    // ==== VMFS evaluation (§6.0/§6.1) ================================================================

    /** Reads the VMFS headers of the devices a host sees: mounts resolved volumes, fixes host[] lists. */
    private void evaluate(Host h) {
        Map<String, Vmfs> seen = new LinkedHashMap<>();
        for (String wwn : h.storage.devices().keySet()) {
            Vmfs v = header(wwn);
            if (v != null && v.extents.contains(wwn)) {
                seen.putIfAbsent(v.uuid, v);
            }
        }
        for (Vmfs v : seen.values()) {
            if (byUuid(v.uuid) == null) {
                Datastore d = new Datastore("datastore-" + nextDatastore++, v);
                for (int n = 1; byName(d.name) != null; n++) {
                    d.name = v.label + " (" + n + ")";
                }
                datastores.put(d.id, d);
            }
        }
        for (Datastore d : datastores.values()) {
            Vmfs v = seen.get(d.uuid);
            boolean[] m = d.mounts.get(h.id);
            if (v != null) {
                boolean mounted = !h.storage.unmounted.contains(d.uuid);
                d.mounts.put(h.id, new boolean[] {mounted, mounted});
                d.capacity = v.bytes;
                d.extents = v.extents;
            } else if (m != null && m[0]) {
                m[1] = false; // device gone while mounted: keep it, inaccessible
            } else if (m != null) {
                d.mounts.remove(h.id);
            }
        }
        datastores.values().removeIf(d -> d.mounts.isEmpty());
    }

    private void evaluateAll() {
        for (Host h : hosts.values()) {
            if (h.connection.equals("CONNECTED")) {
                evaluate(h);
            }
        }
    }

    /** Devices of the host carrying a VMFS copy (header not made on that LUN): WWN -> header. */
    private Map<String, Vmfs> unresolved(Host h) {
        Map<String, Vmfs> out = new LinkedHashMap<>();
        for (String wwn : h.storage.devices().keySet()) {
            Vmfs v = header(wwn);
            if (v != null && !v.extents.contains(wwn)) {
                out.put(wwn, v);
            }
        }
        return out;
    }

    private void writeHeader(Datastore d, Vmfs v) {
        for (String w : d.extents) {
            array.setContent(w, v);
        }
        d.extents = v.extents;
        d.capacity = v.bytes;
        d.name = v.label;
    }

    // ==== Inventory tree and properties (§4) =======================================================

    synchronized boolean exists(ManagedObjectReference m) {
        if (m == null || m.getType() == null || m.getValue() == null) {
            return false;
        }
        String v = m.getValue();
        switch (m.getType()) {
            case "ServiceInstance": return v.equals("ServiceInstance");
            case "PropertyCollector": return v.equals("propertyCollector");
            case "ViewManager": case "SessionManager": case "TaskManager": case "EventManager": case "AlarmManager":
            case "AuthorizationManager": case "ExtensionManager": return v.equals(m.getType());
            case "Folder": return v.equals(ROOT) || folderDc(v) != null;
            case "Datacenter": return datacenters.containsKey(v);
            case "ClusterComputeResource": case "ComputeResource":
                return computes.containsKey(v) && computes.get(v).type().equals(m.getType());
            case "HostSystem": return hosts.containsKey(v);
            case "HostStorageSystem": return v.startsWith("storageSystem-") && hosts.containsKey("host-" + v.substring(14));
            case "HostDatastoreSystem":
                return v.startsWith("datastoreSystem-") && hosts.containsKey("host-" + v.substring(16));
            case "VirtualMachine": return vms.containsKey(v);
            case "VirtualMachineSnapshot": return snapshotOwner.containsKey(v);
            case "Datastore": return datastores.containsKey(v);
            case "Task": return tasks.containsKey(v);
            case "Alarm": return alarms.containsKey(v);
            case "ContainerView": return views.containsKey(v);
            default: return false;
        }
    }

    private Datacenter folderDc(String folder) {
        for (Datacenter dc : datacenters.values()) {
            if (folder.equals("group-h" + dc.num) || folder.equals("group-v" + dc.num)
                    || folder.equals("group-s" + dc.num)) {
                return dc;
            }
        }
        return null;
    }

    private Datacenter dcOf(Datastore d) {
        for (String h : d.mounts.keySet()) {
            return hosts.get(h).parent.dc;
        }
        return datacenters.values().iterator().next();
    }

    private List<ManagedObjectReference> children(ManagedObjectReference m) {
        List<ManagedObjectReference> out = new ArrayList<>();
        String v = m.getValue();
        switch (m.getType()) {
            case "Folder":
                if (v.equals(ROOT)) {
                    datacenters.keySet().forEach(id -> out.add(mor("Datacenter", id)));
                    break;
                }
                Datacenter dc = folderDc(v);
                if (v.startsWith("group-h")) {
                    computes.values().stream().filter(c -> c.dc == dc).forEach(c -> out.add(mor(c.type(), c.id)));
                } else if (v.startsWith("group-v")) {
                    vms.values().stream().filter(vm -> vm.host.parent.dc == dc)
                            .forEach(vm -> out.add(mor("VirtualMachine", vm.id)));
                } else {
                    datastores.values().stream().filter(d -> dcOf(d) == dc)
                            .forEach(d -> out.add(mor("Datastore", d.id)));
                }
                break;
            case "Datacenter":
                for (String p : new String[] {"group-v", "group-h", "group-s"}) {
                    out.add(mor("Folder", p + datacenters.get(v).num));
                }
                break;
            case "ClusterComputeResource": case "ComputeResource":
                computes.get(v).hosts.forEach(h -> out.add(mor("HostSystem", h.id)));
                break;
            default:
                break;
        }
        return out;
    }

    private void descendants(ManagedObjectReference m, boolean recursive, Set<ManagedObjectReference> out) {
        for (ManagedObjectReference c : children(m)) {
            if (out.add(c) && recursive) {
                descendants(c, true, out);
            }
        }
    }

    private ArrayOfManagedObjectReference morArray(String type, Collection<String> ids) {
        ArrayOfManagedObjectReference a = new ArrayOfManagedObjectReference();
        ids.forEach(id -> a.getManagedObjectReference().add(mor(type, id)));
        return a;
    }

    private static final Map<String, List<String>> PATHS = Map.ofEntries(
            Map.entry("HostSystem", List.of("name", "parent", "configManager", "config", "datastore", "summary", "vm")),
            Map.entry("HostStorageSystem", List.of("storageDeviceInfo")),
            Map.entry("HostDatastoreSystem", List.of("datastore")),
            Map.entry("Datastore", List.of("name", "parent", "host", "info", "summary", "vm")),
            Map.entry("VirtualMachine", List.of("name", "parent", "datastore")),
            Map.entry("ClusterComputeResource", List.of("name", "parent", "host", "datastore")),
            Map.entry("ComputeResource", List.of("name", "parent", "host", "datastore")),
            Map.entry("Datacenter", List.of("name", "parent", "hostFolder", "vmFolder", "datastoreFolder")),
            Map.entry("Folder", List.of("name", "parent", "childEntity")),
            Map.entry("Task", List.of("info")),
            Map.entry("AuthorizationManager", List.of("roleList")),
            Map.entry("ContainerView", List.of("view")));

    private Object property(ManagedObjectReference m, String path) {
        String[] parts = path.split("\\.");
        Object v = top(m, parts[0]);
        for (int i = 1; i < parts.length && v != null; i++) {
            String cap = Character.toUpperCase(parts[i].charAt(0)) + parts[i].substring(1);
            Method g = null;
            for (Method c : v.getClass().getMethods()) {
                if (c.getParameterCount() == 0 && (c.getName().equals("get" + cap) || c.getName().equals("is" + cap))) {
                    g = c;
                }
            }
            if (g == null) {
                throw fault("InvalidProperty", path);
            }
            try {
                v = g.invoke(v);
            } catch (ReflectiveOperationException e) {
                throw fault("InvalidProperty", path);
            }
        }
        return v;
    }

    private Object top(ManagedObjectReference m, String name) {
        if (!PATHS.getOrDefault(m.getType(), List.of()).contains(name)) {
            throw fault("InvalidProperty", name);
        }
        String v = m.getValue();
        switch (m.getType()) {
            case "HostSystem": {
                Host h = hosts.get(v);
                switch (name) {
                    case "name": return h.name;
                    case "parent": return mor(h.parent.type(), h.parent.id);
                    case "configManager":
                        HostConfigManager cm = new HostConfigManager();
                        cm.setStorageSystem(mor("HostStorageSystem", "storageSystem-" + h.num));
                        cm.setDatastoreSystem(mor("HostDatastoreSystem", "datastoreSystem-" + h.num));
                        return cm;
                    case "config":
                        HostConfigInfo ci = new HostConfigInfo();
                        ci.setStorageDevice(h.storage.deviceInfo());
                        return ci;
                    case "datastore": return hostDatastores(h);
                    case "summary":
                        AboutInfo about = new AboutInfo();
                        about.setApiVersion(h.apiVersion);
                        HostListSummaryConfigSummary cs = new HostListSummaryConfigSummary();
                        cs.setProduct(about);
                        HostListSummary s = new HostListSummary();
                        s.setConfig(cs);
                        return s;
                    default:
                        List<String> ids = new ArrayList<>();
                        vms.values().stream().filter(vm -> vm.host == h).forEach(vm -> ids.add(vm.id));
                        return morArray("VirtualMachine", ids);
                }
            }
            case "HostStorageSystem":
                return hosts.get("host-" + v.substring(14)).storage.deviceInfo();
            case "HostDatastoreSystem":
                return hostDatastores(hosts.get("host-" + v.substring(16)));
            case "Datastore": {
                Datastore d = datastores.get(v);
                switch (name) {
                    case "name": return d.name;
                    case "parent": return mor("Folder", "group-s" + dcOf(d).num);
                    case "host":
                        ArrayOfDatastoreHostMount a = new ArrayOfDatastoreHostMount();
                        d.mounts.forEach((hid, mi) -> {
                            HostMountInfo info = new HostMountInfo();
                            info.setMounted(mi[0]);
                            info.setAccessible(mi[1]);
                            DatastoreHostMount dhm = new DatastoreHostMount();
                            dhm.setKey(mor("HostSystem", hid));
                            dhm.setMountInfo(info);
                            a.getDatastoreHostMount().add(dhm);
                        });
                        return a;
                    case "info":
                        HostVmfsVolume vol = new HostVmfsVolume();
                        vol.setUuid(d.uuid);
                        for (String w : d.extents) {
                            HostScsiDiskPartition p = new HostScsiDiskPartition();
                            p.setDiskName(HostStorage.naa(w));
                            vol.getExtent().add(p);
                        }
                        VmfsDatastoreInfo info = new VmfsDatastoreInfo();
                        info.setVmfs(vol);
                        return info;
                    case "summary":
                        // Only the name and capacity are filled in. vCenter's summary also carries
                        // freeSpace, accessibility, type and URL, so a caller reading those here
                        // gets null or zero.
                        DatastoreSummary s = new DatastoreSummary();
                        s.setName(d.name);
                        s.setCapacity(d.capacity);
                        return s;
                    default:
                        List<String> ids = new ArrayList<>();
                        vmsOn(d).forEach(vm -> ids.add(vm.id));
                        return morArray("VirtualMachine", ids);
                }
            }
            case "VirtualMachine": {
                Vm vm = vms.get(v);
                if (name.equals("name")) {
                    return vm.name;
                }
                if (name.equals("parent")) {
                    return mor("Folder", "group-v" + vm.host.parent.dc.num);
                }
                List<String> ids = new ArrayList<>();
                vm.vmfs.forEach(u -> {
                    if (byUuid(u) != null) {
                        ids.add(byUuid(u).id);
                    }
                });
                return morArray("Datastore", ids);
            }
            case "ClusterComputeResource": case "ComputeResource": {
                Compute c = computes.get(v);
                switch (name) {
                    case "name": return c.name;
                    case "parent": return mor("Folder", "group-h" + c.dc.num);
                    case "host":
                        List<String> ids = new ArrayList<>();
                        c.hosts.forEach(h -> ids.add(h.id));
                        return morArray("HostSystem", ids);
                    default:
                        Set<String> ds = new LinkedHashSet<>();
                        c.hosts.forEach(h -> ds.addAll(hostDatastores(h).getManagedObjectReference().stream()
                                .map(ManagedObjectReference::getValue).toList()));
                        return morArray("Datastore", ds);
                }
            }
            case "Datacenter": {
                Datacenter dc = datacenters.get(v);
                switch (name) {
                    case "name": return dc.name;
                    case "parent": return mor("Folder", ROOT);
                    case "hostFolder": return mor("Folder", "group-h" + dc.num);
                    case "vmFolder": return mor("Folder", "group-v" + dc.num);
                    default: return mor("Folder", "group-s" + dc.num);
                }
            }
            case "Folder":
                switch (name) {
                    case "name": return v.equals(ROOT) ? "Datacenters" : v.startsWith("group-h") ? "host"
                            : v.startsWith("group-v") ? "vm" : "datastore";
                    case "parent": return v.equals(ROOT) ? null : mor("Datacenter", folderDc(v).id);
                    default:
                        ArrayOfManagedObjectReference a = new ArrayOfManagedObjectReference();
                        a.getManagedObjectReference().addAll(children(m));
                        return a;
                }
            case "Task":
                return taskInfo(tasks.get(v));
            case "AuthorizationManager":
                ArrayOfAuthorizationRole a = new ArrayOfAuthorizationRole();
                for (AuthorizationRole r : roles.values()) {
                    AuthorizationRole c = new AuthorizationRole();
                    c.setRoleId(r.getRoleId());
                    c.setName(r.getName());
                    a.getAuthorizationRole().add(c);
                }
                return a;
            default: { // ContainerView
                String[] view = views.get(v);
                Set<ManagedObjectReference> all = new LinkedHashSet<>();
                descendants(mor(view[0], view[1]), Boolean.parseBoolean(view[2]), all);
                List<String> types = Arrays.asList(view).subList(3, view.length);
                ArrayOfManagedObjectReference out = new ArrayOfManagedObjectReference();
                all.stream().filter(o -> types.isEmpty() || types.contains(o.getType()))
                        .forEach(out.getManagedObjectReference()::add);
                return out;
            }
        }
    }

    private ArrayOfManagedObjectReference hostDatastores(Host h) {
        List<String> ids = new ArrayList<>();
        datastores.values().stream().filter(d -> d.mounts.containsKey(h.id)).forEach(d -> ids.add(d.id));
        return morArray("Datastore", ids);
    }

    private TaskInfo taskInfo(Task t) {
        TaskInfo info = new TaskInfo();
        info.setKey(t.key);
        info.setTask(mor("Task", t.key));
        info.setState(t.state);
        info.setResult(t.result);
        info.setError(t.error);
        return info;
    }

    // ==== Sessions ==================================================================================

    synchronized Session session(String cookie) {
        return cookie == null ? null : sessions.get(cookie);
    }

    synchronized Session newSession() {
        Session s = new Session(UUID.randomUUID().toString());
        sessions.put(s.cookie, s);
        return s;
    }

    synchronized boolean checkLogin(String user, String password) {
        return user != null && password != null && password.equals(credentials.get(user.toLowerCase(Locale.ROOT)));
    }

    @Override
    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        expect(_this, "ServiceInstance");
        // Only the root folder and these managers are set. Other fields that vCenter fills, such
        // as about, stay null here.
        ServiceContent sc = new ServiceContent();
        sc.setRootFolder(mor("Folder", ROOT));
        sc.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
        sc.setViewManager(mor("ViewManager", "ViewManager"));
        sc.setSessionManager(mor("SessionManager", "SessionManager"));
        sc.setTaskManager(mor("TaskManager", "TaskManager"));
        sc.setEventManager(mor("EventManager", "EventManager"));
        sc.setAlarmManager(mor("AlarmManager", "AlarmManager"));
        sc.setAuthorizationManager(mor("AuthorizationManager", "AuthorizationManager"));
        sc.setExtensionManager(mor("ExtensionManager", "ExtensionManager"));
        return sc;
    }

    @Override
    public synchronized UserSession login(ManagedObjectReference _this, String userName, String password,
            String locale) throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "SessionManager");
        if (locale != null && !locale.matches("[a-z]{2}([_-][A-Za-z]{2})?")) {
            throw new InvalidLocaleFaultMsg("A specified locale is invalid: " + locale);
        }
        if (!checkLogin(userName, password)) {
            throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
        }
        Session s = current.get() != null ? current.get() : newSession();
        s.user = userName;
        s.key = UUID.randomUUID().toString();
        UserSession us = new UserSession();
        us.setKey(s.key);
        us.setUserName(userName);
        return us;
    }

    @Override
    public synchronized boolean sessionIsActive(ManagedObjectReference _this, String sessionId, String userName)
            throws RuntimeFaultFaultMsg {
        expect(_this, "SessionManager");
        for (Session s : sessions.values()) {
            if (s.user != null && s.key.equals(sessionId) && s.user.equalsIgnoreCase(String.valueOf(userName))) {
                return true;
            }
        }
        return false;
    }

    // ==== PropertyCollector, views ===================================================================

    @Override
    public synchronized ManagedObjectReference createContainerView(ManagedObjectReference _this,
            ManagedObjectReference container, List<String> type, boolean recursive) throws RuntimeFaultFaultMsg {
        expect(_this, "ViewManager");
        if (!exists(container)) {
            throw gone(container);
        }
        Session s = current.get();
        String id = "session[" + (s == null ? "local" : s.cookie.substring(0, 8)) + "]view-" + nextView++;
        List<String> spec = new ArrayList<>(List.of(container.getType(), container.getValue(), "" + recursive));
        if (type != null) {
            spec.addAll(type);
        }
        views.put(id, spec.toArray(new String[0]));
        return mor("ContainerView", id);
    }

    @Override
    public synchronized void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        expect(_this, "ContainerView");
        views.remove(_this.getValue());
    }

    @Override
    public synchronized RetrieveResult retrievePropertiesEx(ManagedObjectReference _this,
            List<PropertyFilterSpec> specSet, RetrieveOptions options)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "PropertyCollector");
        if (specSet == null || specSet.isEmpty()) {
            throw invalidArgument("specSet");
        }
        // Options such as maxObjects are ignored, so every matching object comes back in one
        // result with no token. vCenter may cut a large result short and hand back a token for
        // continueRetrievePropertiesEx.
        RetrieveResult result = new RetrieveResult();
        try {
            for (PropertyFilterSpec spec : specSet) {
                for (PropertySpec ps : spec.getPropSet()) {
                    if (!PATHS.containsKey(ps.getType()) && !exists(mor(ps.getType(), ps.getType()))) {
                        throw fault("InvalidType", "Invalid type: " + ps.getType());
                    }
                    for (String p : ps.getPathSet()) {
                        if (!PATHS.getOrDefault(ps.getType(), List.of()).contains(p.split("\\.")[0])) {
                            throw new InvalidPropertyFaultMsg(p);
                        }
                    }
                }
                Set<ManagedObjectReference> objects = new LinkedHashSet<>();
                for (ObjectSpec os : spec.getObjectSet()) {
                    ManagedObjectReference obj = os.getObj();
                    if (!exists(obj)) {
                        throw gone(obj);
                    }
                    if (!Boolean.TRUE.equals(os.isSkip())) {
                        objects.add(obj);
                    }
                    // Only TraversalSpecs sitting directly in an ObjectSpec's selectSet are
                    // followed, and only one step deep. Their own nested selectSet and plain
                    // SelectionSpecs that refer to a traversal by name are ignored, unlike
                    // vCenter, which follows them recursively.
                    for (SelectionSpec sel : os.getSelectSet()) {
                        if (sel instanceof TraversalSpec && obj.getType().equals(((TraversalSpec) sel).getType())) {
                            TraversalSpec ts = (TraversalSpec) sel;
                            Object v = property(obj, ts.getPath());
                            if (!Boolean.TRUE.equals(ts.isSkip())) {
                                if (v instanceof ManagedObjectReference) {
                                    objects.add((ManagedObjectReference) v);
                                } else if (v instanceof ArrayOfManagedObjectReference) {
                                    objects.addAll(((ArrayOfManagedObjectReference) v).getManagedObjectReference());
                                }
                            }
                        }
                    }
                }
                for (ManagedObjectReference obj : objects) {
                    ObjectContent oc = new ObjectContent();
                    oc.setObj(obj);
                    for (PropertySpec ps : spec.getPropSet()) {
                        if (!obj.getType().equals(ps.getType())) {
                            continue;
                        }
                        List<String> paths = Boolean.TRUE.equals(ps.isAll()) ? PATHS.get(obj.getType())
                                : ps.getPathSet();
                        for (String p : paths) {
                            Object v = property(obj, p);
                            if (v != null) {
                                DynamicProperty dp = new DynamicProperty();
                                dp.setName(p);
                                dp.setVal(v);
                                oc.getPropSet().add(dp);
                            }
                        }
                    }
                    if (PATHS.containsKey(obj.getType()) && spec.getPropSet().stream()
                            .anyMatch(ps -> obj.getType().equals(ps.getType()))) {
                        result.getObjects().add(oc);
                    }
                }
            }
        } catch (Fault f) {
            if (f.name.equals("InvalidProperty")) {
                throw new InvalidPropertyFaultMsg(f.getMessage());
            }
            throw f;
        }
        return result;
    }

    /** Every result comes whole in one page, so no token was handed out that could go on. */
    @Override
    public synchronized RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "PropertyCollector");
        throw invalidArgument("token");
    }

    // ==== Tasks (§7) ================================================================================

    private Task newTask(String descriptionId, ManagedObjectReference entity, String initiatedBy) {
        Task t = new Task("task-" + nextTask++, descriptionId, entity.getType() + ":" + entity.getValue(),
                initiatedBy);
        tasks.put(t.key, t);
        return t;
    }

    private ManagedObjectReference finish(Task t, Object result, String faultName, String message) {
        t.startTime = System.currentTimeMillis();
        t.completeTime = t.startTime;
        t.progress.add(100);
        if (faultName == null) {
            t.state = TaskInfoState.SUCCESS;
            t.result = result;
        } else {
            t.state = TaskInfoState.ERROR;
            t.error = localizedFault(faultName, message);
        }
        return mor("Task", t.key);
    }

    static LocalizedMethodFault localizedFault(String key, String message) {
        LocalizableMessage msg = new LocalizableMessage();
        msg.setKey(key);
        msg.setMessage(message);
        VimFault f = new VimFault();
        f.getFaultMessage().add(msg);
        LocalizedMethodFault lmf = new LocalizedMethodFault();
        lmf.setFault(f);
        lmf.setLocalizedMessage(message);
        return lmf;
    }

    private Task task(ManagedObjectReference m) {
        Task t = m == null || !"Task".equals(m.getType()) ? null : tasks.get(m.getValue());
        if (t == null) {
            throw gone(m);
        }
        return t;
    }

    @Override
    public synchronized TaskInfo createTask(ManagedObjectReference _this, ManagedObjectReference obj,
            String taskTypeId, String initiatedBy, boolean cancelable, String parentTaskKey, String activationId)
            throws RuntimeFaultFaultMsg {
        expect(_this, "TaskManager");
        if (!exists(obj)) {
            throw gone(obj);
        }
        if (taskTypeId == null) {
            throw invalidArgument("taskTypeId");
        }
        return taskInfo(newTask(taskTypeId, obj, initiatedBy));
    }

    @Override
    public synchronized void setTaskState(ManagedObjectReference _this, TaskInfoState state, Object result,
            LocalizedMethodFault fault) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
        Task t = task(_this);
        if (state == null) {
            throw invalidArgument("state");
        }
        if (t.state == TaskInfoState.SUCCESS || t.state == TaskInfoState.ERROR) {
            throw new InvalidStateFaultMsg("The task " + t.key + " has already completed.");
        }
        if (state == TaskInfoState.QUEUED && t.state == TaskInfoState.RUNNING) {
            throw new InvalidStateFaultMsg("The task " + t.key + " is already running.");
        }
        long now = System.currentTimeMillis();
        if (state == TaskInfoState.RUNNING && t.startTime == 0) {
            t.startTime = now;
        }
        if (state == TaskInfoState.SUCCESS || state == TaskInfoState.ERROR) {
            t.completeTime = now;
            t.result = result;
            t.error = state == TaskInfoState.ERROR
                    ? (fault != null ? fault : localizedFault("SystemError", "The task failed.")) : null;
        }
        t.state = state;
    }

    @Override
    public synchronized void updateProgress(ManagedObjectReference _this, int percentDone)
            throws InvalidStateFaultMsg, OutOfBoundsFaultMsg, RuntimeFaultFaultMsg {
        Task t = task(_this);
        if (t.state != TaskInfoState.RUNNING) {
            throw new InvalidStateFaultMsg("The task " + t.key + " is not running.");
        }
        if (percentDone < 0 || percentDone > 100) {
            throw new OutOfBoundsFaultMsg("percentDone");
        }
        t.progress.add(percentDone);
    }

    @Override
    public synchronized void setTaskDescription(ManagedObjectReference _this, LocalizableMessage description)
            throws RuntimeFaultFaultMsg {
        task(_this).description = description;
    }

    // ==== Events, alarms (§7) =======================================================================

    @Override
    public synchronized void postEvent(ManagedObjectReference _this, Event eventToPost, TaskInfo taskInfo)
            throws InvalidEventFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "EventManager");
        if (eventToPost == null || (eventToPost instanceof EventEx && ((EventEx) eventToPost).getEventTypeId() == null)) {
            throw new InvalidEventFaultMsg("The event is not valid.");
        }
        EventEx e = eventToPost instanceof EventEx ? (EventEx) eventToPost : new EventEx();
        if (e != eventToPost) {
            e.setFullFormattedMessage(eventToPost.getFullFormattedMessage());
            e.setUserName(eventToPost.getUserName());
        }
        e.setKey(nextEvent++);
        e.setChainId(e.getKey());
        e.setCreatedTime(now());
        if (e.getUserName() == null) {
            e.setUserName(user());
        }
        events.add(e);
        for (Alarm a : alarms.values()) {
            if (a.spec.isEnabled() && a.spec.getExpression() instanceof EventAlarmExpression) {
                EventAlarmExpression x = (EventAlarmExpression) a.spec.getExpression();
                if (x.getEventTypeId() != null && x.getEventTypeId().equals(e.getEventTypeId())) {
                    a.status = x.getStatus() == null ? ManagedEntityStatus.RED : x.getStatus();
                }
            }
        }
    }

    @Override
    public synchronized ManagedObjectReference createAlarm(ManagedObjectReference _this,
            ManagedObjectReference entity, AlarmSpec spec)
            throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "AlarmManager");
        if (!exists(entity)) {
            throw gone(entity);
        }
        if (spec == null) {
            throw invalidArgument("spec");
        }
        String name = spec.getName();
        if (name == null || name.trim().isEmpty() || name.length() > 80) {
            throw new InvalidNameFaultMsg("The name '" + name + "' is invalid.");
        }
        for (Alarm a : alarms.values()) {
            if (a.entity.equals(entity) && a.spec.getName().equals(name)) {
                throw new DuplicateNameFaultMsg("The name '" + name + "' already exists.");
            }
        }
        Alarm a = new Alarm("alarm-" + nextAlarm++, entity, spec);
        alarms.put(a.id, a);
        return mor("Alarm", a.id);
    }

    // ==== Roles, extensions (§7, §9) ================================================================

    @Override
    public synchronized int addAuthorizationRole(ManagedObjectReference _this, String name, List<String> privIds)
            throws AlreadyExistsFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "AuthorizationManager");
        if (name == null || name.trim().isEmpty()) {
            throw new InvalidNameFaultMsg("The name '" + name + "' is invalid.");
        }
        for (AuthorizationRole r : roles.values()) {
            if (r.getName().equals(name)) {
                throw new AlreadyExistsFaultMsg("The specified key, name, or identifier '" + name
                        + "' already exists.");
            }
        }
        List<String> privs = new ArrayList<>(List.of("System.Anonymous", "System.View", "System.Read"));
        for (String p : privIds == null ? List.<String>of() : privIds) {
            if (!privileges.contains(p)) {
                throw invalidArgument("privIds (unknown privilege '" + p + "')");
            }
            if (!privs.contains(p)) {
                privs.add(p);
            }
        }
        int id = nextRole++;
        role(id, name, privs);
        return id;
    }

    @Override
    public synchronized void removeAuthorizationRole(ManagedObjectReference _this, int roleId, boolean failIfUsed)
            throws NotFoundFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "AuthorizationManager");
        if (!roles.containsKey(roleId)) {
            throw notFound("role " + roleId);
        }
        if (roleId < 0) {
            throw invalidArgument("roleId (system role)");
        }
        // failIfUsed is ignored and no permissions are looked at, so a role is removed even while
        // assigned. vCenter refuses to remove a role still in use when failIfUsed is true.
        roles.remove(roleId);
        rolePrivileges.remove(roleId);
    }

    @Override
    public synchronized Extension findExtension(ManagedObjectReference _this, String extensionKey)
            throws RuntimeFaultFaultMsg {
        expect(_this, "ExtensionManager");
        return extensionKey == null ? null : extensions.get(extensionKey);
    }

    private void addPrivileges(Extension e) {
        for (ExtensionPrivilegeInfo p : e.getPrivilegeList()) {
            if (p.getPrivID() != null) {
                privileges.add(p.getPrivID());
            }
        }
    }

    @Override
    public synchronized void registerExtension(ManagedObjectReference _this, Extension extension)
            throws RuntimeFaultFaultMsg {
        expect(_this, "ExtensionManager");
        if (extension == null || extension.getKey() == null || extension.getKey().isEmpty()) {
            throw invalidArgument("extension.key");
        }
        if (extensions.containsKey(extension.getKey())) {
            throw fault("AlreadyExists", "The specified key, name, or identifier '" + extension.getKey()
                    + "' already exists.");
        }
        addPrivileges(extension);
        extensions.put(extension.getKey(), extension);
    }

    @Override
    public synchronized void updateExtension(ManagedObjectReference _this, Extension extension)
            throws NotFoundFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "ExtensionManager");
        if (extension == null || !extensions.containsKey(extension.getKey())) {
            throw notFound("extension " + (extension == null ? null : extension.getKey()));
        }
        addPrivileges(extension);
        extensions.put(extension.getKey(), extension);
    }

    @Override
    public synchronized void unregisterExtension(ManagedObjectReference _this, String extensionKey)
            throws NotFoundFaultMsg, RuntimeFaultFaultMsg {
        expect(_this, "ExtensionManager");
        if (extensionKey == null || extensions.remove(extensionKey) == null) {
            throw notFound("extension " + extensionKey);
        }
    }

    // ==== Host storage: adapters and rescans (§6.1) ==================================================

    @Override
    public synchronized void addInternetScsiSendTargets(ManagedObjectReference _this, String iScsiHbaDevice,
            List<HostInternetScsiHbaSendTarget> targets)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostStorageSystem");
        HostStorage.Adapter a = h.storage.adapter(iScsiHbaDevice);
        if (a == null) {
            throw notFound(iScsiHbaDevice);
        }
        if (!a.protocol.equals("iSCSI") || !h.storage.softwareIscsiEnabled) {
            throw new HostConfigFaultFaultMsg("Software iSCSI is not enabled on adapter " + iScsiHbaDevice);
        }
        for (HostInternetScsiHbaSendTarget t : targets == null ? List.<HostInternetScsiHbaSendTarget>of() : targets) {
            String address = t == null ? null : t.getAddress();
            if (address == null || address.trim().isEmpty()) {
                throw new HostConfigFaultFaultMsg("A send target has no address.");
            }
            address = address.trim().replaceFirst("^([^:\\[\\]]+):\\d+$", "$1");
            if (!a.sendTargets.contains(address)) {
                a.sendTargets.add(address);
            }
        }
    }

    @Override
    public synchronized void rescanHba(ManagedObjectReference _this, String hbaDevice)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostStorageSystem");
        HostStorage.Adapter a = h.storage.adapter(hbaDevice);
        if (a == null) {
            throw notFound(hbaDevice);
        }
        h.storage.rescan(a, array);
        evaluate(h);
    }

    @Override
    public synchronized void rescanAllHba(ManagedObjectReference _this)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostStorageSystem");
        for (HostStorage.Adapter a : h.storage.adapters) {
            h.storage.rescan(a, array);
        }
        evaluate(h);
    }

    @Override
    public synchronized void rescanVmfs(ManagedObjectReference _this)
            throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostStorageSystem");
        // Also re-reads the sizes of known LUNs, which the iSCSI expand path needs.
        h.storage.refreshCapacities(array);
        evaluate(h);
    }

    // ==== VMFS datastores (§6.2-§6.6) ================================================================

    @Override
    public synchronized List<HostScsiDisk> queryAvailableDisksForVmfs(ManagedObjectReference _this,
            ManagedObjectReference datastore) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostDatastoreSystem");
        Datastore d = datastore == null ? null : datastore(datastore);
        List<HostScsiDisk> out = new ArrayList<>();
        for (HostStorage.Path p : h.storage.devices().values()) {
            Vmfs v = header(p.wwn);
            boolean grown = d != null && v != null && v.uuid.equals(d.uuid) && v.extents.contains(p.wwn)
                    && p.bytes > v.bytes;
            if (v == null || grown) {
                out.add(h.storage.disk(p));
            }
        }
        return out;
    }

    @Override
    public synchronized List<VmfsDatastoreOption> queryVmfsDatastoreCreateOptions(ManagedObjectReference _this,
            String devicePath, Integer vmfsMajorVersion)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostDatastoreSystem");
        String wwn = HostStorage.wwnOf(devicePath);
        HostStorage.Path p = wwn == null ? null : h.storage.devices().get(wwn);
        if (p == null || !HostStorage.devicePath(wwn).equals(devicePath)) {
            throw notFound(devicePath);
        }
        if (vmfsMajorVersion != null && vmfsMajorVersion != 5 && vmfsMajorVersion != 6) {
            throw invalidArgument("vmfsMajorVersion");
        }
        List<VmfsDatastoreOption> out = new ArrayList<>();
        if (header(wwn) != null) {
            return out; // in use by a VMFS volume
        }
        HostScsiDiskPartition extent = new HostScsiDiskPartition();
        extent.setDiskName(HostStorage.naa(wwn));
        HostVmfsSpec vmfs = new HostVmfsSpec();
        vmfs.setExtent(extent);
        vmfs.setMajorVersion(vmfsMajorVersion == null ? 6 : vmfsMajorVersion);
        VmfsDatastoreCreateSpec spec = new VmfsDatastoreCreateSpec();
        spec.setVmfs(vmfs);
        VmfsDatastoreOption option = new VmfsDatastoreOption();
        option.setSpec(spec);
        out.add(option);
        return out;
    }

    @Override
    public synchronized ManagedObjectReference createVmfsDatastore(ManagedObjectReference _this,
            VmfsDatastoreCreateSpec spec) throws DuplicateNameFaultMsg, HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostDatastoreSystem");
        if (spec == null || spec.getVmfs() == null || spec.getVmfs().getExtent() == null) {
            throw invalidArgument("spec.vmfs.extent");
        }
        String name = spec.getVmfs().getVolumeName();
        if (name == null || name.trim().isEmpty() || name.length() > 42) {
            throw invalidArgument("spec.vmfs.volumeName");
        }
        String wwn = HostStorage.wwnOf(spec.getVmfs().getExtent().getDiskName());
        HostStorage.Path p = wwn == null ? null : h.storage.devices().get(wwn);
        if (p == null) {
            throw new HostConfigFaultFaultMsg("The disk " + spec.getVmfs().getExtent().getDiskName()
                    + " is not visible on host " + h.name);
        }
        if (header(wwn) != null) {
            throw new HostConfigFaultFaultMsg("The disk " + HostStorage.naa(wwn) + " is in use by a VMFS volume.");
        }
        if (byName(name) != null) {
            throw new DuplicateNameFaultMsg("The name '" + name + "' already exists.");
        }
        int version = spec.getVmfs().getMajorVersion() == 0 ? 6 : spec.getVmfs().getMajorVersion();
        Vmfs v = new Vmfs(newVmfsUuid(), name, version, List.of(wwn), p.bytes);
        array.setContent(wwn, v);
        evaluateAll();
        return mor("Datastore", byUuid(v.uuid).id);
    }

    @Override
    public synchronized List<HostUnresolvedVmfsVolume> queryUnresolvedVmfsVolume(ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostStorageSystem");
        List<HostUnresolvedVmfsVolume> out = new ArrayList<>();
        for (String wwn : unresolved(h).keySet()) {
            HostUnresolvedVmfsExtent e = new HostUnresolvedVmfsExtent();
            e.setDevicePath(HostStorage.devicePath(wwn) + ":1");
            HostUnresolvedVmfsVolume v = new HostUnresolvedVmfsVolume();
            v.getExtent().add(e);
            out.add(v);
        }
        return out;
    }

    @Override
    public synchronized ManagedObjectReference resignatureUnresolvedVmfsVolumeTask(ManagedObjectReference _this,
            HostUnresolvedVmfsResignatureSpec resolutionSpec) throws HostConfigFaultFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostDatastoreSystem");
        Task t = newTask("com.vmware.vim.host.datastoreSystem.resignatureUnresolvedVmfsVolume",
                mor("HostSystem", h.id), user());
        List<String> paths = resolutionSpec == null ? List.of() : resolutionSpec.getExtentDevicePath();
        Map<String, Vmfs> copies = unresolved(h);
        String wwn = paths.isEmpty() ? null : HostStorage.wwnOf(paths.get(0));
        if (wwn == null || !copies.containsKey(wwn)
                || !(HostStorage.devicePath(wwn) + ":1").equals(paths.get(0))) {
            return finish(t, null, "NotFound", "No unresolved VMFS volume at the extent device path "
                    + (paths.isEmpty() ? null : paths.get(0)) + " on host " + h.name + ".");
        }
        Vmfs old = copies.get(wwn);
        String label = String.format("snap-%08x-%s", ThreadLocalRandom.current().nextInt(), old.label);
        Vmfs v = new Vmfs(newVmfsUuid(), label, old.version, List.of(wwn), old.bytes);
        array.setContent(wwn, v);
        evaluateAll();
        HostResignatureRescanResult r = new HostResignatureRescanResult();
        r.setResult(mor("Datastore", byUuid(v.uuid).id));
        return finish(t, r, null, null);
    }

    @Override
    public synchronized void renameDatastore(ManagedObjectReference _this, String newName)
            throws DuplicateNameFaultMsg, InvalidNameFaultMsg, RuntimeFaultFaultMsg {
        Datastore d = datastore(_this);
        if (newName == null || newName.trim().isEmpty() || newName.length() > 42) {
            throw new InvalidNameFaultMsg("The name '" + newName + "' is invalid.");
        }
        Datastore other = byName(newName);
        if (other != null && other != d) {
            throw new DuplicateNameFaultMsg("The name '" + newName + "' already exists.");
        }
        Vmfs old = header(d.extents.get(0));
        if (old != null && old.uuid.equals(d.uuid)) {
            writeHeader(d, new Vmfs(d.uuid, newName, old.version, old.extents, old.bytes));
        }
        d.name = newName;
    }

    @Override
    public synchronized void mountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg,
            RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostStorageSystem");
        boolean visible = false;
        for (String wwn : h.storage.devices().keySet()) {
            Vmfs v = header(wwn);
            visible |= v != null && v.uuid.equals(vmfsUuid) && v.extents.contains(wwn);
        }
        if (!visible) {
            throw notFound("VMFS volume " + vmfsUuid + " on host " + h.name);
        }
        Datastore d = byUuid(vmfsUuid);
        boolean[] m = d == null ? null : d.mounts.get(h.id);
        if (m != null && m[0]) {
            throw new InvalidStateFaultMsg("The VMFS volume " + vmfsUuid + " is already mounted on " + h.name + ".");
        }
        h.storage.unmounted.remove(vmfsUuid);
        evaluate(h);
    }

    @Override
    public synchronized void unmountVmfsVolume(ManagedObjectReference _this, String vmfsUuid)
            throws HostConfigFaultFaultMsg, InvalidStateFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg,
            RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostStorageSystem");
        Datastore d = byUuid(vmfsUuid);
        boolean[] m = d == null ? null : d.mounts.get(h.id);
        if (m == null) {
            throw notFound("VMFS volume " + vmfsUuid + " on host " + h.name);
        }
        if (!m[0]) {
            throw new InvalidStateFaultMsg("The VMFS volume " + vmfsUuid + " is not mounted on " + h.name + ".");
        }
        for (Vm vm : vmsOn(d)) {
            if (vm.host == h) {
                throw new ResourceInUseFaultMsg("The resource '" + d.name + "' is in use by virtual machine "
                        + vm.name + ".");
            }
        }
        h.storage.unmounted.add(vmfsUuid);
        m[0] = false;
        m[1] = false;
        evaluate(h);
    }

    @Override
    public synchronized void removeDatastore(ManagedObjectReference _this, ManagedObjectReference datastore)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, ResourceInUseFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostDatastoreSystem");
        Datastore d = datastore(datastore);
        if (!d.mounts.containsKey(h.id)) {
            throw notFound("datastore " + d.name
                    + " on host " + h.name);
        }
        if (!vmsOn(d).isEmpty()) {
            throw new ResourceInUseFaultMsg("The resource '" + d.name + "' is in use.");
        }
        boolean reachable = false;
        for (String w : d.extents) {
            reachable |= h.storage.devices().containsKey(w);
        }
        if (!reachable) {
            throw new HostConfigFaultFaultMsg("The device of datastore " + d.name + " is not accessible from "
                    + h.name + ".");
        }
        for (String w : d.extents) {
            Vmfs v = header(w);
            if (v != null && v.uuid.equals(d.uuid)) {
                array.setContent(w, null);
            }
        }
        datastores.remove(d.id);
        for (Host other : hosts.values()) {
            other.storage.unmounted.remove(d.uuid);
        }
        evaluateAll();
    }

    @Override
    public synchronized List<VmfsDatastoreOption> queryVmfsDatastoreExpandOptions(ManagedObjectReference _this,
            ManagedObjectReference datastore) throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostDatastoreSystem");
        Datastore d = mountedOn(h, datastore);
        List<VmfsDatastoreOption> out = new ArrayList<>();
        for (String w : d.extents) {
            HostStorage.Path p = h.storage.devices().get(w);
            if (p != null && p.bytes > d.capacity) {
                HostScsiDiskPartition extent = new HostScsiDiskPartition();
                extent.setDiskName(HostStorage.naa(w));
                VmfsDatastoreExpandSpec spec = new VmfsDatastoreExpandSpec();
                spec.setExtent(extent);
                VmfsDatastoreOption option = new VmfsDatastoreOption();
                option.setSpec(spec);
                out.add(option);
            }
        }
        return out;
    }

    private Datastore mountedOn(Host h, ManagedObjectReference datastore) throws NotFoundFaultMsg {
        Datastore d = datastore(datastore);
        boolean[] m = d.mounts.get(h.id);
        if (m == null || !m[0] || !m[1]) {
            throw notFound("datastore " + d.name
                    + " is not mounted on host " + h.name);
        }
        return d;
    }

    @Override
    public synchronized ManagedObjectReference expandVmfsDatastore(ManagedObjectReference _this,
            ManagedObjectReference datastore, VmfsDatastoreExpandSpec spec)
            throws HostConfigFaultFaultMsg, NotFoundFaultMsg, RuntimeFaultFaultMsg {
        Host h = hostOf(_this, "HostDatastoreSystem");
        Datastore d = mountedOn(h, datastore);
        String wwn = spec == null || spec.getExtent() == null ? null : HostStorage.wwnOf(spec.getExtent().getDiskName());
        HostStorage.Path p = wwn == null ? null : h.storage.devices().get(wwn);
        if (p == null || !d.extents.contains(wwn)) {
            throw new HostConfigFaultFaultMsg("The disk " + (wwn == null ? null : HostStorage.naa(wwn))
                    + " is not an extent of datastore " + d.name + " on host " + h.name + ".");
        }
        if (p.bytes <= d.capacity) {
            throw new HostConfigFaultFaultMsg("The disk " + HostStorage.naa(wwn) + " has no free space to expand into.");
        }
        writeHeader(d, new Vmfs(d.uuid, d.name, d.version, d.extents, p.bytes));
        evaluateAll();
        return mor("Datastore", d.id);
    }

    @Override
    public synchronized void refreshDatastoreStorageInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        Datastore d = datastore(_this);
        Vmfs v = header(d.extents.get(0));
        if (v != null && v.uuid.equals(d.uuid)) {
            d.capacity = v.bytes;
        }
    }

    // ==== VM snapshots (§6.8) ========================================================================

    @Override
    public synchronized ManagedObjectReference createSnapshotTask(ManagedObjectReference _this, String name,
            String description, boolean memory, boolean quiesce)
            throws FileFaultFaultMsg, InvalidNameFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg,
            SnapshotFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg {
        Vm vm = _this == null || !"VirtualMachine".equals(_this.getType()) ? null : vms.get(_this.getValue());
        if (vm == null) {
            throw gone(_this);
        }
        if (name == null || name.isEmpty() || name.length() > 80) {
            throw new InvalidNameFaultMsg("The name '" + name + "' is invalid.");
        }
        Task t = newTask("VirtualMachine.createSnapshot", _this, user());
        if (quiesce && vm.poweredOn && !vm.toolsRunning) {
            vm.history.add("create-failed " + name);
            return finish(t, null, "ToolsUnavailable", "Cannot create a quiesced snapshot because the "
                    + "create snapshot operation exceeded the time limit for holding off I/O in the frozen virtual "
                    + "machine: VMware Tools is not running in " + vm.name + ".");
        }
        // The description and memory arguments are not kept. vCenter stores the description and,
        // with memory true on a powered-on VM, also saves the VM's memory state.
        String id = "snapshot-" + nextSnapshot++;
        vm.snapshots.put(id, name);
        snapshotOwner.put(id, vm);
        vm.history.add("create " + name + (quiesce && vm.poweredOn ? " quiesced" : ""));
        return finish(t, mor("VirtualMachineSnapshot", id), null, null);
    }

    @Override
    public synchronized ManagedObjectReference removeSnapshotTask(ManagedObjectReference _this,
            boolean removeChildren, Boolean consolidate) throws RuntimeFaultFaultMsg, TaskInProgressFaultMsg {
        Vm vm = _this == null || !"VirtualMachineSnapshot".equals(_this.getType()) ? null
                : snapshotOwner.get(_this.getValue());
        if (vm == null) {
            throw gone(_this);
        }
        Task t = newTask("VirtualMachineSnapshot.remove", mor("VirtualMachine", vm.id), user());
        // removeChildren and consolidate are ignored, and only this one snapshot is removed
        // because snapshots here form no tree. vCenter also removes the child snapshots when
        // removeChildren is true.
        String name = vm.snapshots.remove(_this.getValue());
        snapshotOwner.remove(_this.getValue());
        vm.history.add("remove " + name);
        return finish(t, null, null, null);
    }

    // ==== Plain read methods and knobs for tests =====================================================

    public synchronized List<Task> tasks() {
        List<Task> out = new ArrayList<>();
        tasks.values().forEach(t -> out.add(t.copy()));
        return out;
    }

    public synchronized List<EventEx> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<Alarm> alarms() {
        return new ArrayList<>(alarms.values());
    }

    public synchronized Extension extension(String key) {
        return extensions.get(key);
    }

    /** Role name to its privilege ids. */
    public synchronized Map<String, List<String>> roles() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        roles.forEach((id, r) -> out.put(r.getName(), new ArrayList<>(rolePrivileges.get(id))));
        return out;
    }

    public synchronized Set<String> privileges() {
        return new LinkedHashSet<>(privileges);
    }

    /** "create NAME[ quiesced]", "create-failed NAME", "remove NAME", in order. */
    public synchronized List<String> snapshotHistory(String vmId) {
        return new ArrayList<>(vms.get(vmId).history);
    }

    public synchronized List<String> snapshots(String vmId) {
        return new ArrayList<>(vms.get(vmId).snapshots.values());
    }

    /** Registers the VM's files on a datastore; it must be mounted on the VM's host. */
    public synchronized void placeVm(String vmId, String datastoreName) {
        Vm vm = vms.get(vmId);
        Datastore d = byName(datastoreName);
        if (vm == null || d == null || d.mounts.get(vm.host.id) == null || !d.mounts.get(vm.host.id)[0]) {
            throw new IllegalArgumentException("No VM " + vmId + " or datastore " + datastoreName + " mounted on its host");
        }
        vm.vmfs.add(d.uuid);
    }

    public synchronized void setVmState(String vmId, boolean poweredOn, boolean toolsRunning) {
        vms.get(vmId).poweredOn = poweredOn;
        vms.get(vmId).toolsRunning = toolsRunning;
    }

    /** CONNECTED, DISCONNECTED or NOT_RESPONDING. */
    public synchronized void setHostConnection(String hostId, String state) {
        hosts.get(hostId).connection = state;
    }

    public synchronized DatastoreState datastoreByName(String name) {
        Datastore d = byName(name);
        if (d == null) {
            return null;
        }
        DatastoreState s = new DatastoreState(d);
        vmsOn(d).forEach(vm -> s.vms.add(vm.id));
        return s;
    }

    public synchronized List<String> unresolvedDevices(String hostId) {
        List<String> out = new ArrayList<>();
        unresolved(hosts.get(hostId)).keySet().forEach(w -> out.add(HostStorage.naa(w)));
        return out;
    }

    /** STARTED or STOPPED, null if unknown. */
    public synchronized String serviceState(String name) {
        String[] s = services.get(name);
        return s == null ? null : s[0];
    }

    public synchronized int serenityDeletes() {
        return serenityDeletes;
    }
}
