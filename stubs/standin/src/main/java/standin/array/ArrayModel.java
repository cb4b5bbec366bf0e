// Stand-in: the state and rules of a storage array answering the plug-in's XML-over-HTTPS API (no real array can be had here).
package standin.array;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One storage array in memory: static parts straight from the seed (system, controllers, ports,
 * pools, drives, FRUs), mutable volumes, initiators, mappings, copy jobs and events. Every method
 * that touches state synchronizes on the model; ArrayStandIn renders while holding the same lock.
 */
public final class ArrayModel {

    /** An error answer: the array's return code and message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Volume {
        final String name, serial, wwn, pool, parent; // parent is null for base volumes
        final long created; // epoch seconds
        long blocks;
        Object content;
        final Map<String, Mapping> maps = new LinkedHashMap<>(); // key: lower-cased initiator id

        Volume(String name, String serial, String wwn, String pool, String parent, long blocks) {
            this.name = name;
            this.serial = serial;
            this.wwn = wwn;
            this.pool = pool;
            this.parent = parent;
            this.blocks = blocks;
            this.created = System.currentTimeMillis() / 1000;
        }

        boolean snapshot() {
            return parent != null;
        }
    }

    static final class Mapping {
        int lun;
        String access;
    }

    static final class Initiator {
        final String id;
        String nickname, hostBusType;

        Initiator(String id, String nickname, String hostBusType) {
            this.id = id;
            this.nickname = nickname;
            this.hostBusType = hostBusType;
        }
    }

    static final class CopyJob {
        final String source, dest;
        final long start = System.currentTimeMillis();

        CopyJob(String source, String dest) {
            this.source = source;
            this.dest = dest;
        }
    }

    static final class Event {
        final long time; // epoch millis
        final String severity, id, code, message;

        Event(long time, String severity, String id, String code, String message) {
            this.time = time;
            this.severity = severity;
            this.id = id;
            this.code = code;
            this.message = message;
        }
    }

    /** A LUN as an initiator sees it. */
    public static final class Lun {
        public final String wwn;
        public final long bytes;
        public final int lun;

        Lun(String wwn, long bytes, int lun) {
            this.wwn = wwn;
            this.bytes = bytes;
            this.lun = lun;
        }
    }

    static final long MIB_BLOCKS = 2048;
    static final BigDecimal MAX_BYTES = BigDecimal.valueOf(128L << 40);
    private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)(GiB|TiB|GB|TB|MiB|MB)",
            Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter WINDOW = DateTimeFormatter.ofPattern("MMddyyHHmmss");

    final JSONObject seed;
    final int copySeconds;
    private final Map<String, String> logins = new HashMap<>(); // user -> md5 of user_password
    private final String oui;
    private final int instance = ThreadLocalRandom.current().nextInt();
    private long counter, eventCounter = 1000;
    final Map<String, Volume> volumes = new LinkedHashMap<>();
    final Map<String, Initiator> initiators = new LinkedHashMap<>(); // key: lower-cased id
    private final Map<String, String> loggedIn = new LinkedHashMap<>(); // lower-cased id -> host-bus-type
    final List<CopyJob> copies = new ArrayList<>();
    final List<Event> events = new ArrayList<>();

    public ArrayModel(JSONObject seed) {
        this.seed = seed;
        this.copySeconds = seed.optInt("copy-duration-seconds", 10);
        this.oui = seed.optString("wwn-oui", "00C0FF").toUpperCase(Locale.ROOT);
        for (JSONObject u : list(seed, "users")) {
            logins.put(u.optString("name"), md5(u.optString("name") + "_" + u.optString("password")));
        }
        for (JSONObject v : list(seed, "volumes")) {
            add(new Volume(v.optString("name"), serial(), wwn(), v.optString("pool"), null, blocks(v.optString("size"))));
        }
        for (JSONObject s : list(seed, "snapshots")) {
            Volume v = find(s.optString("volume"));
            add(new Volume(s.optString("name"), serial(), wwn(), v.pool, v.name, v.blocks));
        }
        for (JSONObject i : list(seed, "logged-in")) {
            loginInitiator(i.optString("id"), i.optString("host-bus-type"));
        }
        long now = System.currentTimeMillis();
        for (JSONObject e : list(seed, "events")) {
            event(now - 1000L * e.optLong("seconds-ago"), e.optString("severity"), e.optString("message"));
        }
    }

    // ---- Model API for the stand-in vCenter and tests ------------------------------------------

    /** Target id (IQN) of the healthy iSCSI port whose portal ip-address equals portalIp, else null. */
    public synchronized String iscsiTargetAt(String portalIp) {
        for (String[] t : targets("iSCSI")) {
            if (t[2] != null && t[2].equals(portalIp)) {
                return t[1];
            }
        }
        return null;
    }

    /** {controller, targetId, portalIpOrNull} of the healthy ports of a protocol (iSCSI, FC, SAS). */
    public synchronized List<String[]> targets(String protocol) {
        List<String[]> out = new ArrayList<>();
        for (JSONObject p : list(seed, "ports")) {
            if (p.optString("protocol").equalsIgnoreCase(protocol) && p.optInt("health-numeric", 0) == 0) {
                out.add(new String[] {p.optString("controller"), p.optString("target-id"), p.optString("ip-address", null)});
            }
        }
        return out;
    }

    /** Marks an initiator id as logged in (discovered=Yes), case-insensitively; hostBusType iSCSI/FC/SAS. */
    public synchronized void loginInitiator(String id, String hostBusType) {
        loggedIn.put(lower(id), hostBusType);
        Initiator known = initiators.get(lower(id));
        if (known != null) {
            known.hostBusType = hostBusType;
        }
    }

    /** One LUN per volume (lowest if several) mapped with access other than no-access to one of the ids. */
    public synchronized List<Lun> lunsFor(Collection<String> initiatorIds) {
        Set<String> ids = new HashSet<>();
        for (String id : initiatorIds) {
            ids.add(lower(id));
        }
        List<Lun> out = new ArrayList<>();
        for (Volume v : volumes.values()) {
            int lun = Integer.MAX_VALUE;
            for (Map.Entry<String, Mapping> m : v.maps.entrySet()) {
                if (ids.contains(m.getKey()) && !m.getValue().access.equals("no-access")) {
                    lun = Math.min(lun, m.getValue().lun);
                }
            }
            if (lun != Integer.MAX_VALUE) {
                out.add(new Lun(v.wwn, v.blocks * 512, lun));
            }
        }
        return out;
    }

    /** The opaque content blob of the volume with this WWN (any case), or null. */
    public synchronized Object content(String wwn) {
        Volume v = byWwn(wwn);
        return v == null ? null : v.content;
    }

    /** Sets the opaque content blob of the volume with this WWN (any case); ignored if there is none. */
    public synchronized void setContent(String wwn, Object content) {
        Volume v = byWwn(wwn);
        if (v != null) {
            v.content = content;
        }
    }

    /** Appends an event stamped now, with a fresh event id and code. */
    public synchronized void addEvent(String severity, String message) {
        event(System.currentTimeMillis(), severity, message);
    }

    /** Changes a user's password, as an administrator does on the array. */
    public synchronized void setPassword(String user, String password) {
        logins.put(user, md5(user + "_" + password));
    }

    /** Names of all volumes, snapshots included, in creation order. */
    public synchronized Set<String> volumeNames() {
        return new LinkedHashSet<>(volumes.keySet());
    }

    // ---- Commands (called by ArrayStandIn) ------------------------------------------------------

    synchronized boolean login(String md5hex) {
        return logins.containsValue(md5hex.toLowerCase(Locale.ROOT));
    }

    /** C11: create volume {name} [pool {p}] [size {s}]. */
    synchronized void createVolume(String name, String pool, String size) {
        checkNewName(name);
        if (pool == null) {
            throw new Fail(-2, "A pool must be given.");
        }
        if (pool(pool) == null) {
            throw new Fail(-3, "The pool " + pool + " was not found.");
        }
        if (size == null) {
            throw new Fail(-2, "A size must be given.");
        }
        long blocks = blocks(size);
        needSpace(pool, blocks);
        add(new Volume(name, serial(), wwn(), pool, null, blocks));
        event(System.currentTimeMillis(), "INFORMATIONAL", "Volume " + name + " was created in pool " + pool + ".");
    }

    /** C12 (snapshotOnly false) and C23 (true): delete a volume or snapshot. */
    synchronized void delete(String name, boolean snapshotOnly) {
        Volume v = find(name);
        if (snapshotOnly && !v.snapshot()) {
            throw new Fail(-6, "The volume " + name + " is not a snapshot.");
        }
        for (Volume o : volumes.values()) {
            if (name.equals(o.parent)) {
                throw new Fail(-6, "The volume " + name + " has snapshots; delete them first.");
            }
        }
        volumes.remove(name);
        copies.removeIf(c -> c.source.equals(name) || c.dest.equals(name));
        event(System.currentTimeMillis(), "INFORMATIONAL", (v.snapshot() ? "Snapshot " : "Volume ") + name + " was deleted.");
    }

    /** C26: expand volume size {s} {name}, growing the volume by s. */
    synchronized void expand(String name, String size) {
        Volume v = find(name);
        if (v.snapshot()) {
            throw new Fail(-6, "The snapshot " + name + " cannot be expanded.");
        }
        long blocks = blocks(size);
        needSpace(v.pool, blocks);
        v.blocks += blocks;
        event(System.currentTimeMillis(), "INFORMATIONAL", "Volume " + name + " was expanded.");
    }

    /** C15: map volume initiator {ids} access {a} lun {n} {volume}. */
    synchronized void map(String idList, String access, String lunText, String name) {
        List<String> ids = ids(idList);
        if (access == null || !(access.equals("read-write") || access.equals("read-only") || access.equals("no-access"))) {
            throw new Fail(-2, "The access " + access + " is not valid.");
        }
        int lun;
        try {
            lun = Integer.parseInt(lunText);
        } catch (RuntimeException e) {
            lun = -1;
        }
        if (lun < 0 || lun > 1023) {
            throw new Fail(-2, "The LUN " + lunText + " is not valid.");
        }
        Volume v = find(name);
        for (String id : ids) {
            for (Volume o : volumes.values()) {
                Mapping m = o.maps.get(lower(id));
                if (o != v && m != null && m.lun == lun) {
                    throw new Fail(-7, "LUN " + lun + " is already used by initiator " + id + " for volume " + o.name + ".");
                }
            }
        }
        for (String id : ids) {
            if (!initiators.containsKey(lower(id))) {
                String bus = loggedIn.get(lower(id));
                if (bus == null) {
                    bus = lower(id).startsWith("iqn.") || lower(id).startsWith("eui.") ? "iSCSI" : "FC";
                }
                initiators.put(lower(id), new Initiator(id, "", bus));
            }
            Mapping m = v.maps.computeIfAbsent(lower(id), k -> new Mapping());
            m.lun = lun;
            m.access = access;
        }
    }

    /** C16: unmap volume initiator {ids} {volume}; ids not mapped are ignored. */
    synchronized void unmap(String idList, String name) {
        List<String> ids = ids(idList);
        Volume v = find(name);
        for (String id : ids) {
            v.maps.remove(lower(id));
        }
    }

    /** C17: set initiator id {id} nickname {nick}. */
    synchronized void setInitiator(String id, String nickname) {
        if (id == null || id.trim().isEmpty()) {
            throw new Fail(-2, "An initiator id must be given.");
        }
        String nick = nickname == null ? "" : nickname;
        if (nick.length() > 32 || nick.matches(".*[\",.<].*")) {
            throw new Fail(-2, "The nickname " + nick + " is not valid.");
        }
        Initiator i = initiators.get(lower(id));
        if (i == null) {
            String bus = loggedIn.get(lower(id));
            initiators.put(lower(id), new Initiator(id, nick, bus != null ? bus
                    : lower(id).startsWith("iqn.") || lower(id).startsWith("eui.") ? "iSCSI" : "FC"));
        } else {
            i.nickname = nick;
        }
    }

    /** C20: copy volume [destination-pool {p}] {source} name {new}. */
    synchronized void copy(String pool, String source, String name) {
        Volume s = find(source);
        checkNewName(name);
        String p = pool == null ? s.pool : pool;
        if (pool(p) == null) {
            throw new Fail(-3, "The pool " + p + " was not found.");
        }
        needSpace(p, s.blocks);
        Volume v = add(new Volume(name, serial(), wwn(), p, null, s.blocks));
        v.content = s.content;
        copies.add(new CopyJob(source, name));
        event(System.currentTimeMillis(), "INFORMATIONAL", "A copy of volume " + source + " to " + name + " started.");
    }

    /** C22: create snapshots volumes {volume} {snap}. */
    synchronized void snapshot(String volume, String name) {
        Volume s = find(volume);
        checkNewName(name);
        Volume v = add(new Volume(name, serial(), wwn(), s.pool, s.name, s.blocks));
        v.content = s.content;
        event(System.currentTimeMillis(), "INFORMATIONAL", "Snapshot " + name + " of volume " + volume + " was created.");
    }

    /** The volume with exactly this name, or error -3. */
    synchronized Volume find(String name) {
        Volume v = name == null ? null : volumes.get(name);
        if (v == null) {
            throw new Fail(-3, "The volume " + name + " was not found.");
        }
        return v;
    }

    /** Running copy jobs; finished ones are dropped first. */
    synchronized List<CopyJob> copies() {
        copies.removeIf(c -> progress(c) >= 100);
        return new ArrayList<>(copies);
    }

    int progress(CopyJob c) {
        long elapsed = System.currentTimeMillis() - c.start;
        return copySeconds <= 0 ? 100 : (int) Math.min(100, elapsed * 100 / (copySeconds * 1000L));
    }

    /** Events with from <= time <= to (MMddyyHHmmss, local clock; a missing end is open). */
    synchronized List<Event> events(String from, String to) {
        long lo = from == null ? Long.MIN_VALUE : seconds(from), hi = to == null ? Long.MAX_VALUE : seconds(to);
        List<Event> out = new ArrayList<>();
        for (Event e : events) {
            if (e.time / 1000 >= lo && e.time / 1000 <= hi) {
                out.add(e);
            }
        }
        return out;
    }

    synchronized boolean mapped(String lowerId) {
        for (Volume v : volumes.values()) {
            if (v.maps.containsKey(lowerId)) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean discovered(String lowerId) {
        return loggedIn.containsKey(lowerId);
    }

    JSONObject pool(String name) {
        for (JSONObject p : list(seed, "pools")) {
            if (p.optString("name").equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Free blocks of a pool: total minus the base volumes in it (snapshots take no space). */
    synchronized long avail(String pool) {
        long used = 0;
        for (Volume v : volumes.values()) {
            if (!v.snapshot() && v.pool.equals(pool)) {
                used += v.blocks;
            }
        }
        return pool(pool).optLong("total-blocks") - used;
    }

    /** Blocks of 512 for a size such as 10.0GiB or 1.0E7TiB, rounded up to a whole MiB. */
    static long blocks(String size) {
        Matcher m = SIZE.matcher(size == null ? "" : size.trim());
        if (!m.matches()) {
            throw new Fail(-2, "The size " + size + " is not valid.");
        }
        String unit = m.group(2).toUpperCase(Locale.ROOT);
        int shift = unit.startsWith("T") ? 40 : unit.startsWith("G") ? 30 : 20;
        BigDecimal bytes = new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(1L << shift));
        if (bytes.signum() <= 0 || bytes.compareTo(MAX_BYTES) > 0) {
            throw new Fail(-2, "The size " + size + " is out of range (up to 128TiB).");
        }
        return bytes.divide(BigDecimal.valueOf(1L << 20), 0, RoundingMode.CEILING).longValueExact() * MIB_BLOCKS;
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private Volume add(Volume v) {
        volumes.put(v.name, v);
        return v;
    }

    private void checkNewName(String name) {
        if (name == null || name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 32) {
            throw new Fail(-2, "The name must be 1 to 32 bytes long.");
        }
        if (name.matches("(?s).*[\",<\\\\:].*")) {
            throw new Fail(-2, "The name " + name + " contains a character that is not allowed.");
        }
        if (volumes.containsKey(name)) {
            throw new Fail(-4, "The name " + name + " is already in use.");
        }
    }

    private void needSpace(String pool, long blocks) {
        if (blocks > avail(pool)) {
            throw new Fail(-5, "Not enough space in pool " + pool + ".");
        }
    }

    private static List<String> ids(String idList) {
        Map<String, String> ids = new LinkedHashMap<>();
        for (String id : (idList == null ? "" : idList).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.putIfAbsent(lower(id.trim()), id.trim());
            }
        }
        if (ids.isEmpty()) {
            throw new Fail(-2, "No initiator was given.");
        }
        return new ArrayList<>(ids.values());
    }

    private Volume byWwn(String wwn) {
        String w = wwn == null ? "" : wwn.toUpperCase(Locale.ROOT);
        for (Volume v : volumes.values()) {
            if (v.wwn.equals(w)) {
                return v;
            }
        }
        return null;
    }

    private void event(long time, String severity, String message) {
        long n = ++eventCounter;
        events.add(new Event(time, severity, "A" + n, Long.toString(n - 600), message));
    }

    private String wwn() {
        return String.format("6%s%08X%017X", oui, instance, ++counter);
    }

    private String serial() {
        return String.format("%s%08x%018x", oui.toLowerCase(Locale.ROOT), instance, counter + 1);
    }

    private static long seconds(String window) {
        try {
            return LocalDateTime.parse(window, WINDOW).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            throw new Fail(-2, "The time " + window + " is not MMddyyHHmmss.");
        }
    }

    /** The objects of a seed array (none if it is missing). */
    static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
