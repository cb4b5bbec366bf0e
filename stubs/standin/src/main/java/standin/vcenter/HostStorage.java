// Stand-in: a vCenter server for the plug-in's runs and tests (vCenter commands other machines and can't be had here).
package standin.vcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vmware.vim25.HostDiskDimensionsLba;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostSerialAttachedHba;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostTargetTransport;

import standin.array.ArrayModel;

/**
 * The storage side of one ESXi host: its adapters, the array targets they are logged in to, the
 * LUNs each adapter saw at its last rescan, and the VMFS volumes the host was told to keep
 * unmounted. Devices are only what the rescans found; the VMFS reading of them is VCenterModel's.
 * Guarded by the VCenterModel lock.
 */
final class HostStorage {

    static final String VENDOR = "StandIn";

    /** One LUN as one adapter saw it at its last rescan. */
    static final class Path {
        final String wwn; // upper-case hex, as the array reports it
        long bytes;
        final int lun;

        Path(String wwn, long bytes, int lun) {
            this.wwn = wwn;
            this.bytes = bytes;
            this.lun = lun;
        }
    }

    static final class Adapter {
        final String device, protocol; // protocol: iSCSI, FC or SAS
        final String iqn; // iSCSI
        final long portWwn, nodeWwn; // FC
        final String sasWwn; // SAS node WWN, plain lower-case hex
        final boolean connected; // FC zoned / SAS cabled to the array (fixture)
        final List<String> sendTargets = new ArrayList<>();
        List<String> targets = new ArrayList<>(); // target ids logged in to
        List<Path> paths = new ArrayList<>();

        Adapter(JSONObject a) {
            device = a.optString("device");
            protocol = a.optString("type");
            iqn = a.optString("iqn", null);
            portWwn = wwn(a.optString("portWwn", "0"));
            nodeWwn = wwn(a.optString("nodeWwn", "0"));
            sasWwn = a.optString("sasWwn", "").toLowerCase(Locale.ROOT);
            connected = a.optBoolean("connected", true);
            JSONArray st = a.optJSONArray("sendTargets");
            for (int i = 0; st != null && i < st.length(); i++) {
                sendTargets.add(st.optString(i));
            }
        }

        /** The ids the array knows this adapter by (as the backend prints them). */
        List<String> initiatorIds() {
            List<String> ids = new ArrayList<>();
            if (protocol.equals("iSCSI")) {
                ids.add(iqn);
            } else if (protocol.equals("FC")) {
                ids.add(Long.toHexString(portWwn).toUpperCase(Locale.ROOT));
            } else {
                ids.add(sasWwn);
                ids.add(Long.toHexString(Long.parseLong(sasWwn, 16) + 1));
            }
            return ids;
        }

        private static long wwn(String text) {
            String hex = text.toLowerCase(Locale.ROOT).replace("0x", "").replace(":", "");
            return Long.parseUnsignedLong(hex, 16);
        }
    }

    final List<Adapter> adapters = new ArrayList<>();
    boolean softwareIscsiEnabled;
    final Set<String> unmounted = new HashSet<>(); // VMFS uuids unmounted by hand on this host

    HostStorage(JSONObject host) {
        softwareIscsiEnabled = host.optBoolean("softwareIscsiEnabled", true);
        JSONArray list = host.optJSONArray("adapters");
        for (int i = 0; list != null && i < list.length(); i++) {
            adapters.add(new Adapter(list.optJSONObject(i)));
        }
    }

    Adapter adapter(String device) {
        for (Adapter a : adapters) {
            if (a.device.equals(device)) {
                return a;
            }
        }
        return null;
    }

    /** Logs the adapter in to the array targets it can reach and lists the LUNs mapped to it. */
    void rescan(Adapter a, ArrayModel array) {
        boolean reached = a.connected;
        if (a.protocol.equals("iSCSI")) {
            reached = false;
            for (String address : a.sendTargets) {
                reached |= softwareIscsiEnabled && array.iscsiTargetAt(address) != null;
            }
        }
        if (reached) {
            for (String id : a.initiatorIds()) {
                array.loginInitiator(id, a.protocol); // iSCSI send target reached, FC zoned, SAS cabled
            }
        }
        Set<String> targets = new LinkedHashSet<>();
        if (reached) {
            for (String[] t : array.targets(a.protocol)) {
                targets.add(t[1]);
            }
        }
        a.targets = new ArrayList<>(targets);
        a.paths = new ArrayList<>();
        if (!targets.isEmpty()) {
            for (ArrayModel.Lun lun : array.lunsFor(a.initiatorIds())) {
                a.paths.add(new Path(lun.wwn.toUpperCase(Locale.ROOT), lun.bytes, lun.lun));
            }
        }
    }

    /** Re-reads the sizes of the LUNs already known, without discovering or dropping any. */
    void refreshCapacities(ArrayModel array) {
        List<String> ids = new ArrayList<>();
        for (Adapter a : adapters) {
            ids.addAll(a.initiatorIds());
        }
        Map<String, Long> sizes = new HashMap<>();
        for (ArrayModel.Lun lun : array.lunsFor(ids)) {
            sizes.put(lun.wwn.toUpperCase(Locale.ROOT), lun.bytes);
        }
        for (Adapter a : adapters) {
            for (Path p : a.paths) {
                p.bytes = sizes.getOrDefault(p.wwn, p.bytes);
            }
        }
    }

    /** The devices the host sees: WWN to the first path found (adapter order). */
    Map<String, Path> devices() {
        Map<String, Path> out = new LinkedHashMap<>();
        for (Adapter a : adapters) {
            for (Path p : a.paths) {
                out.putIfAbsent(p.wwn, p);
            }
        }
        return out;
    }

    /** The adapter protocol a device is shown with: that of the first adapter that sees it. */
    String protocolOf(String wwn) {
        for (Adapter a : adapters) {
            for (Path p : a.paths) {
                if (p.wwn.equals(wwn)) {
                    return a.protocol;
                }
            }
        }
        return "iSCSI";
    }

    static String naa(String wwn) {
        return "naa." + wwn.toLowerCase(Locale.ROOT);
    }

    static String devicePath(String wwn) {
        return "/vmfs/devices/disks/" + naa(wwn);
    }

    /** The WWN in a disk name, device path or extent path ("…naa.w" or "…naa.w:1"), else null. */
    static String wwnOf(String text) {
        if (text == null) {
            return null;
        }
        String s = text.split(":")[0];
        int at = s.lastIndexOf("naa.");
        return at < 0 ? null : s.substring(at + 4).toUpperCase(Locale.ROOT);
    }

    HostScsiDisk disk(Path p) {
        String naa = naa(p.wwn);
        String uuid = String.format("0200%02x0000%s%s", p.lun & 0xff, p.wwn.toLowerCase(Locale.ROOT), "5374616e64");
        String kind = protocolOf(p.wwn);
        String label = kind.equals("FC") ? "Fibre Channel Disk" : kind.equals("SAS") ? "Serial Attached SCSI Disk"
                : "iSCSI Disk";
        HostScsiDisk d = new HostScsiDisk();
        d.setUuid(uuid);
        d.setKey("key-vim.host.ScsiDisk-" + uuid);
        d.setCanonicalName(naa);
        d.setDisplayName(VENDOR + " " + label + " (" + naa + ")");
        d.setDevicePath(devicePath(p.wwn));
        HostDiskDimensionsLba capacity = new HostDiskDimensionsLba();
        capacity.setBlockSize(512);
        capacity.setBlock(p.bytes / 512);
        d.setCapacity(capacity);
        return d;
    }

    HostStorageDeviceInfo deviceInfo() {
        HostStorageDeviceInfo info = new HostStorageDeviceInfo();
        info.setSoftwareInternetScsiEnabled(softwareIscsiEnabled);
        Map<String, HostScsiDisk> disks = new LinkedHashMap<>();
        for (Path p : devices().values()) {
            disks.put(p.wwn, disk(p));
        }
        info.getScsiLun().addAll(disks.values());
        HostScsiTopology topology = new HostScsiTopology();
        for (Adapter a : adapters) {
            HostHostBusAdapter hba;
            if (a.protocol.equals("iSCSI")) {
                HostInternetScsiHba h = new HostInternetScsiHba();
                h.setIsSoftwareBased(true);
                h.setIScsiName(a.iqn);
                hba = h;
            } else if (a.protocol.equals("FC")) {
                HostFibreChannelHba h = new HostFibreChannelHba();
                h.setPortWorldWideName(a.portWwn);
                h.setNodeWorldWideName(a.nodeWwn);
                hba = h;
            } else {
                HostSerialAttachedHba h = new HostSerialAttachedHba();
                h.setNodeWorldWideName(a.sasWwn);
                hba = h;
            }
            hba.setDevice(a.device);
            info.getHostBusAdapter().add(hba);
            HostScsiTopologyInterface iface = new HostScsiTopologyInterface();
            for (String targetId : a.targets) {
                HostScsiTopologyTarget target = new HostScsiTopologyTarget();
                HostTargetTransport transport = new HostTargetTransport();
                if (a.protocol.equals("iSCSI")) {
                    HostInternetScsiTargetTransport t = new HostInternetScsiTargetTransport();
                    t.setIScsiName(targetId);
                    transport = t;
                }
                target.setTransport(transport);
                for (Path p : a.paths) {
                    HostScsiTopologyLun lun = new HostScsiTopologyLun();
                    lun.setScsiLun(disks.get(p.wwn).getKey());
                    target.getLun().add(lun);
                }
                iface.getTarget().add(target);
            }
            topology.getAdapter().add(iface);
        }
        info.setScsiTopology(topology);
        return info;
    }
}
