// Stand-in: a storage array answering the plug-in's XML-over-HTTPS API (no real array can be had here).
package standin.array;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.array.ArrayModel.CopyJob;
import standin.array.ArrayModel.Event;
import standin.array.ArrayModel.Fail;
import standin.array.ArrayModel.Initiator;
import standin.array.ArrayModel.Mapping;
import standin.array.ArrayModel.Volume;

/**
 * Answers GET /api/... as the array does: /api/login/{md5hex} opens a session, every other command
 * needs a valid sessionKey header. Every answer is HTTP 200 with data OBJECTs followed by exactly
 * one status OBJECT (the backend drops the last object of a list answer); errors and actions
 * answer with the status alone.
 */
public final class ArrayStandIn implements HttpHandler {

    private static final String[] HEALTH = {"OK", "Degraded", "Fault", "Unknown", "N/A"};

    private final ArrayModel model;
    /**
     * Session keys are only ever added here, so a key stays valid for as long as this handler
     * lives, with no timeout and no logout command, whereas a real array ends idle sessions.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public ArrayStandIn(ArrayModel model) {
        this.model = model;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String xml;
        List<String> t = List.of();
        try {
            t = tokens(exchange.getRequestURI());
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
            }
            if (t.size() == 2 && t.get(0).equals("login")) {
                xml = login(t.get(1));
            } else if (!sessions.contains(String.valueOf(exchange.getRequestHeaders().getFirst("sessionKey")))) {
                xml = new Xml("").status(1, 0, "Invalid session key");
            } else {
                xml = command(t, host);
            }
        } catch (Fail f) {
            xml = new Xml(String.join(" ", t)).status(1, f.code, f.getMessage());
        } catch (RuntimeException e) {
            System.err.println("array stand-in: " + exchange.getRequestURI() + ": " + e);
            xml = new Xml(String.join(" ", t)).status(1, -1, "Error: " + e);
        }
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String login(String md5hex) {
        if (!model.login(md5hex)) {
            return new Xml("login").status(1, -8, "Authentication failed");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        sessions.add(key.toString());
        return new Xml("login").status(0, 0, key.toString());
    }

    // ---- path tokenising -------------------------------------------------------------------------

    /** Path segments after /api: percent-decoded as UTF-8, quoted runs rejoined, one pair of quotes stripped. */
    static List<String> tokens(URI uri) {
        String raw = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        if (raw.startsWith("/api")) {
            raw = raw.substring(4);
        }
        List<String> out = new ArrayList<>();
        String open = null;
        for (String seg : raw.split("/", -1)) {
            String s = decode(seg);
            if (open != null) {
                open += "/" + s;
                if (open.endsWith("\"")) {
                    out.add(open.substring(1, open.length() - 1));
                    open = null;
                }
            } else if (s.startsWith("\"") && (s.length() < 2 || !s.endsWith("\""))) {
                open = s;
            } else if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
                out.add(s.substring(1, s.length() - 1));
            } else if (!s.isEmpty()) {
                out.add(s);
            }
        }
        if (open != null) {
            out.add(open.substring(1));
        }
        return out;
    }

    /** Percent-decodes as UTF-8; raw characters below 256 are taken as the bytes the client sent. */
    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 256) {
                bytes.write(c);
            } else {
                bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- command dispatch ------------------------------------------------------------------------

    private String command(List<String> t, String host) {
        String verb = t.size() >= 2 ? t.get(0) + " " + t.get(1) : String.join(" ", t);
        List<String> a = t.subList(Math.min(2, t.size()), t.size());
        Xml x = new Xml(String.join(" ", t));
        Map<String, String> o;
        synchronized (model) {
            switch (verb) {
            case "show controllers":
                controllers(x, host);
                break;
            case "show system":
                JSONObject s = model.seed.optJSONObject("system");
                int health = s.optInt("health-numeric", 0);
                x.open("system", "system-information").p("system-name", s.optString("system-name"))
                        .p("midplane-serial-number", s.optString("midplane-serial-number"))
                        .p("vendor-name", s.optString("vendor-name")).p("product-id", s.optString("product-id"))
                        .p("health", HEALTH[health]).p("health-numeric", health).close();
                break;
            case "show version":
                for (JSONObject j : ArrayModel.list(model.seed, "controllers")) {
                    x.open("versions", "controller-" + j.optString("controller-id").toLowerCase(Locale.ROOT) + "-versions")
                            .p("bundle-version", j.optString("bundle-version")).close();
                }
                break;
            case "show pools":
                // The type option is only checked for syntax; its value is discarded, so every
                // seeded pool is listed whatever type is asked for, whereas a real array lists
                // only the pools of that type.
                opts(a, 0, a.size(), "type");
                pools(x);
                break;
            case "show frus":
                for (JSONObject j : ArrayModel.list(model.seed, "frus")) {
                    x.open("enclosure-fru", "fru").p("name", j.optString("name")).p("description", j.optString("description"))
                            .p("serial-number", j.optString("serial-number")).p("fru-status", j.optString("fru-status", "OK"))
                            .close();
                }
                break;
            case "show disks":
                for (JSONObject j : ArrayModel.list(model.seed, "drives")) {
                    int h = j.optInt("health-numeric", 0);
                    x.open("drives", "drive").p("location", j.optString("location"))
                            .p("serial-number", j.optString("serial-number")).p("vendor", j.optString("vendor"))
                            .p("model", j.optString("model")).p("storage-pool-name", j.optString("storage-pool-name"))
                            .blocks(j.optLong("blocks")).p("size", human(j.optLong("blocks")))
                            .p("size-numeric", j.optLong("blocks")).p("health", HEALTH[h]).p("health-numeric", h).close();
                }
                break;
            case "show volumes":
                if (a.isEmpty() || a.equals(List.of("details"))) {
                    model.volumes.values().forEach(v -> volume(x, v));
                } else if (a.size() == 1 || (a.size() == 2 && a.get(0).equals("details"))) {
                    volume(x, model.find(a.get(a.size() - 1)));
                } else {
                    throw syntax();
                }
                break;
            case "show maps":
                if (a.isEmpty() || a.equals(List.of("all"))) {
                    model.volumes.values().forEach(v -> volumeView(x, v));
                } else if (a.size() == 1) {
                    volumeView(x, model.find(a.get(0)));
                } else {
                    throw syntax();
                }
                break;
            case "show initiators":
                for (Map.Entry<String, Initiator> e : model.initiators.entrySet()) {
                    Initiator i = e.getValue();
                    x.open("initiator", "initiator").p("nickname", i.nickname)
                            .p("discovered", model.discovered(e.getKey()) ? "Yes" : "No")
                            .p("mapped", model.mapped(e.getKey()) ? "Yes" : "No").p("host-bus-type", i.hostBusType)
                            .p("id", i.id).close();
                }
                break;
            case "show ports":
                ports(x);
                break;
            case "show volume-copies":
                for (CopyJob c : model.copies()) {
                    x.open("copy-volumes", "volume-copy").p("source-volume", c.source).p("destination-volume", c.dest)
                            .p("progress", model.progress(c) + "%").close();
                }
                break;
            case "show snapshots":
                o = opts(a, 0, a.size(), "volume");
                String parent = o.get("volume") == null ? null : model.find(o.get("volume")).name;
                for (Volume v : model.volumes.values()) {
                    if (v.snapshot() && (parent == null || parent.equals(v.parent))) {
                        x.open("snapshots", "snapshot").p("name", v.name).p("serial-number", v.serial)
                                .p("volume-parent", v.parent).p("creation-date-time", time(v.created * 1000))
                                .p("creation-date-time-numeric", v.created).close();
                    }
                }
                break;
            case "show controller-date":
                x.open("time-settings-table", "time-settings-table").p("date-time", time(System.currentTimeMillis())).close();
                break;
            case "show events":
                o = opts(a, 0, a.size(), "from", "to");
                for (Event e : model.events(o.get("from"), o.get("to"))) {
                    // The controller is always reported as A here, whereas a real dual-controller
                    // array names the controller that logged each event.
                    x.open("events", "event").p("time-stamp", time(e.time)).p("time-stamp-numeric", e.time / 1000)
                            .p("event-code", e.code).p("event-id", e.id).p("controller", "A").p("severity", e.severity)
                            .p("message", e.message).close();
                }
                break;
            case "create volume":
                if (a.isEmpty()) {
                    throw syntax();
                }
                o = opts(a, 1, a.size(), "pool", "size");
                model.createVolume(a.get(0), o.get("pool"), o.get("size"));
                return x.status(0, 0, "Command completed successfully. (" + a.get(0) + ")");
            case "delete volumes":
            case "delete snapshot":
                if (a.size() != 1) {
                    throw syntax();
                }
                model.delete(a.get(0), verb.equals("delete snapshot"));
                return x.status(0, 0, "Command completed successfully. (" + a.get(0) + ")");
            case "expand volume":
                if (a.size() != 3 || !a.get(0).equals("size")) {
                    throw syntax();
                }
                model.expand(a.get(2), a.get(1));
                return x.status(0, 0, "Command completed successfully. (" + a.get(2) + ")");
            case "map volume":
                o = opts(a, 0, a.size() - 1, "initiator", "access", "lun");
                model.map(o.get("initiator"), o.getOrDefault("access", "read-write"), o.get("lun"), a.get(a.size() - 1));
                return x.status(0, 0, "Command completed successfully.");
            case "unmap volume":
                o = opts(a, 0, a.size() - 1, "initiator");
                model.unmap(o.get("initiator"), a.get(a.size() - 1));
                return x.status(0, 0, "Command completed successfully.");
            case "set initiator":
                o = opts(a, 0, a.size(), "id", "nickname");
                model.setInitiator(o.get("id"), o.get("nickname"));
                return x.status(0, 0, "Command completed successfully.");
            case "copy volume":
                o = opts(a, 0, a.size() == 5 ? 2 : 0, "destination-pool");
                List<String> r = a.subList(a.size() == 5 ? 2 : 0, a.size());
                if (r.size() != 3 || !r.get(1).equals("name")) {
                    throw syntax();
                }
                model.copy(o.get("destination-pool"), r.get(0), r.get(2));
                return x.status(0, 0, "Command completed successfully. (" + r.get(2) + ") - The volume copy started.");
            case "create snapshots":
                if (a.size() != 3 || !a.get(0).equals("volumes")) {
                    throw syntax();
                }
                model.snapshot(a.get(1), a.get(2));
                return x.status(0, 0, "Command completed successfully. (" + a.get(2) + ") - Snapshot(s) were created.");
            default:
                throw syntax();
            }
            return x.status(0, 0, "Command completed successfully.");
        }
    }

    /** Name/value pairs a[from..to) whose names must be among keys; anything else is bad syntax. */
    private static Map<String, String> opts(List<String> a, int from, int to, String... keys) {
        Map<String, String> o = new HashMap<>();
        if (to < from || (to - from) % 2 != 0) {
            throw syntax();
        }
        for (int i = from; i < to; i += 2) {
            if (!List.of(keys).contains(a.get(i))) {
                throw syntax();
            }
            o.put(a.get(i), a.get(i + 1));
        }
        return o;
    }

    private static Fail syntax() {
        return new Fail(-1, "The command is not recognised or has bad syntax.");
    }

    // ---- objects ---------------------------------------------------------------------------------

    private void controllers(Xml x, String host) {
        for (JSONObject j : ArrayModel.list(model.seed, "controllers")) {
            int h = j.optInt("health-numeric", 0);
            x.open("controllers", "controllers").p("controller-id", j.optString("controller-id"))
                    .p("serial-number", j.optString("serial-number")).p("ip-address", j.optString("ip-address", host))
                    .p("ip6-link-local-address", j.optString("ip6-link-local-address", "fe80::1/64"))
                    .p("status", h == 2 ? "Down" : "Operational").p("health", HEALTH[h]).p("health-numeric", h).close();
        }
    }

    private void pools(Xml x) {
        for (JSONObject j : ArrayModel.list(model.seed, "pools")) {
            String name = j.optString("name");
            long total = j.optLong("total-blocks"), avail = model.avail(name);
            // The storage type is fixed at Virtual and the pool health at OK for every pool,
            // whereas a real array reports each pool's own type and health; only the available
            // size follows the model's volumes.
            x.open("pools", "pools").p("name", name).p("serial-number", j.optString("serial-number"))
                    .p("storage-type", "Virtual").p("total-size", human(total))
                    .p("total-size-numeric", total).p("total-avail", human(avail)).p("total-avail-numeric", avail)
                    .p("low-threshold", j.optString("low-threshold")).p("middle-threshold", j.optString("middle-threshold"))
                    .p("high-threshold", j.optString("high-threshold")).p("health", "OK").p("health-numeric", 0);
            for (JSONObject d : ArrayModel.list(j, "disk-groups")) {
                x.open("disk-groups", "disk-group").p("name", d.optString("name")).blocks(d.optLong("blocks"))
                        .p("size", human(d.optLong("blocks"))).p("raidtype", d.optString("raidtype")).p("health", "OK")
                        .close();
            }
            x.close();
        }
    }

    private void ports(Xml x) {
        for (JSONObject j : ArrayModel.list(model.seed, "ports")) {
            String proto = j.optString("protocol");
            int h = j.optInt("health-numeric", 0);
            x.open("port", "ports").p("port", j.optString("port")).p("controller", j.optString("controller"))
                    .p("port-type", proto).p("health", HEALTH[h]).p("health-numeric", h)
                    .p("target-id", j.optString("target-id"));
            if (proto.equalsIgnoreCase("iSCSI")) {
                x.open("iscsi-port", "port-details").p("ip-address", j.optString("ip-address")).close();
            } else if (proto.equalsIgnoreCase("SAS")) {
                // The SAS port width is fixed at 4 here, and the port details carry nothing else,
                // whereas a real array reports each port's actual lane width and link state.
                x.open("sas-port", "port-details").p("width", 4).close();
            } else {
                // Every port that is neither iSCSI nor SAS is shown as Fibre Channel with a fixed
                // point-to-point topology, whereas a real array reports the configured topology of
                // each port.
                x.open("fc-port", "port-details").p("configured-topology", "PTP").close();
            }
            x.close();
        }
    }

    private static void volume(Xml x, Volume v) {
        x.open("volumes", "volume").p("volume-name", v.name).p("volume-type", v.snapshot() ? "snapshot" : "base")
                .p("storage-type-numeric", 1).p("storage-type", "Virtual").p("storage-pool-name", v.pool)
                .blocks(v.blocks).p("size-numeric", v.blocks).p("size", human(v.blocks)).p("health-numeric", 0)
                .p("health", "OK").p("wwn", v.wwn).p("serial-number", v.serial).close();
    }

    private void volumeView(Xml x, Volume v) {
        x.open("volume-view", "volume-view").p("volume-serial", v.serial).p("volume-name", v.name);
        String ports = String.join(",", portNames());
        for (Map.Entry<String, Mapping> e : v.maps.entrySet()) {
            Initiator i = model.initiators.get(e.getKey());
            x.open("volume-view-mappings", "volume-view-mappings").p("identifier", i.id).p("nickname", i.nickname)
                    .p("access", e.getValue().access).p("lun", e.getValue().lun).p("ports", ports).close();
        }
        if (v.maps.isEmpty()) {
            x.open("volume-view-mappings", "volume-view-mappings").p("identifier", "all other initiators")
                    .p("nickname", "").p("access", "not-mapped").p("lun", "").p("ports", "").close();
        }
        x.close();
    }

    private List<String> portNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject p : ArrayModel.list(model.seed, "ports")) {
            names.add(p.optString("port"));
        }
        return names;
    }

    private static String human(long blocks) {
        double bytes = blocks * 512.0;
        return bytes >= 1e12 ? String.format(Locale.ROOT, "%.1fTB", bytes / 1e12) : String.format(Locale.ROOT, "%.1fGB", bytes / 1e9);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(millis));
    }

    // ---- XML -------------------------------------------------------------------------------------

    /** Builds one RESPONSE: OBJECTs with PROPERTYs, then the status OBJECT last. */
    private static final class Xml {
        private final StringBuilder sb = new StringBuilder();
        private int oid, depth = 1;

        Xml(String request) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESPONSE VERSION=\"stand-in-1\" REQUEST=\"")
                    .append(esc(request)).append("\">\n");
        }

        Xml open(String basetype, String name) {
            indent().append("<OBJECT basetype=\"").append(basetype).append("\" name=\"").append(name)
                    .append("\" oid=\"").append(++oid).append("\">\n");
            depth++;
            return this;
        }

        Xml p(String name, Object value) {
            indent().append("<PROPERTY name=\"").append(name).append("\" display-name=\"").append(display(name))
                    .append("\">").append(esc(String.valueOf(value))).append("</PROPERTY>\n");
            return this;
        }

        Xml blocks(long count) {
            indent().append("<PROPERTY name=\"blocks\" display-name=\"Blocks\" blocksize=\"512\">").append(count)
                    .append("</PROPERTY>\n");
            return this;
        }

        Xml close() {
            depth--;
            indent().append("</OBJECT>\n");
            return this;
        }

        /** Appends the status object (0 = success, 1 = error) and ends the document. */
        String status(int type, int code, String response) {
            long now = System.currentTimeMillis();
            return open("status", "status").p("response-type", type == 0 ? "Success" : "Error")
                    .p("response-type-numeric", type).p("response", response).p("return-code", code)
                    .p("time-stamp", time(now)).p("time-stamp-numeric", now / 1000).close().sb
                    .append("</RESPONSE>\n").toString();
        }

        private StringBuilder indent() {
            return sb.append("  ".repeat(depth));
        }

        /** "event-id" gives "Event ID", "health-numeric" gives "Health". */
        private static String display(String name) {
            StringBuilder d = new StringBuilder();
            for (String w : name.replaceFirst("-numeric$", "").split("-")) {
                String word = w.equals("id") || w.equals("ip") || w.equals("wwn") || w.equals("lun") ? w.toUpperCase(Locale.ROOT)
                        : w.equals("ip6") ? "IPv6" : Character.toUpperCase(w.charAt(0)) + w.substring(1);
                d.append(d.length() == 0 ? "" : " ").append(word);
            }
            return d.toString();
        }

        private static String esc(String s) {
            StringBuilder out = new StringBuilder();
            for (char c : s.toCharArray()) {
                switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                        out.append(' ');
                    } else {
                        out.append(c);
                    }
                }
            }
            return out.toString();
        }
    }
}
