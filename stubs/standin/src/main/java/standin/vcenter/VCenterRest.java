// Stand-in: a vCenter server for the plug-in's runs and tests (vCenter commands other machines and can't be had here).
package standin.vcenter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The REST side of the stand-in vCenter (contexts /rest/ and /ui/): the vAPI session, the
 * inventory lists with their filters, appliance vmon services, and the plug-in's deleteSerenity
 * endpoint. Ids are the SOAP managed-object ids.
 */
public final class VCenterRest implements HttpHandler {

    private static final String SESSION_HEADER = "vmware-api-session-id";
    private final VCenterModel model;

    public VCenterRest(VCenterModel model) {
        this.model = model;
    }

    /** An HTTP error answer with a vAPI error body. */
    private static final class Answer extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Answer(int status, String type, String message) {
            super(json("type", "com.vmware.vapi.std.errors." + type, "value", json("messages",
                    new JSONArray().put(json("default_message", message)))).toString());
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = 200;
            String body;
            String type = "application/json";
            try {
                exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
                String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
                String method = exchange.getRequestMethod();
                if (path.startsWith("/ui/")) {
                    if (!path.equals("/ui/dorbevo/rest/vcController/deleteSerenity") || !method.equals("DELETE")) {
                        throw new Answer(404, "not_found", "No such resource: " + path);
                    }
                    synchronized (model) {
                        model.serenityDeletes++;
                    }
                    type = "text/plain";
                    body = "Sucess: the serenity folder of the plug-in was deleted";
                } else {
                    Object value = route(exchange, method, path, filters(exchange.getRequestURI().getRawQuery()));
                    body = value == null ? "" : json("value", value).toString();
                }
            } catch (Answer a) {
                status = a.status;
                body = a.getMessage();
            } catch (RuntimeException e) {
                status = 500;
                body = new Answer(500, "internal_server_error", String.valueOf(e)).getMessage();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private Object route(HttpExchange exchange, String method, String path, Map<String, List<String>> filters) {
        if (path.equals("/rest/com/vmware/cis/session")) {
            return session(exchange, method);
        }
        String id = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        synchronized (model) {
            if (id == null || !model.restSessions.contains(id)) {
                throw new Answer(401, "unauthenticated", "Authentication required.");
            }
            String[] p = path.substring(1).split("/");
            if (path.startsWith("/rest/appliance/vmon/service/") && p.length >= 5 && p.length <= 6) {
                return vmon(method, p[4], p.length == 6 ? p[5] : null);
            }
            if (!method.equals("GET") || !path.startsWith("/rest/vcenter/") || p.length > 4) {
                throw new Answer(404, "not_found", "No such resource: " + method + " " + path);
            }
            if (p.length == 4) {
                if (!filters.isEmpty()) {
                    throw new Answer(400, "invalid_argument", "No filters on a single object.");
                }
                return single(p[2], p[3]);
            }
            switch (p[2]) {
                case "host": return hosts(filters);
                case "cluster": return clusters(filters);
                case "datacenter": return datacenters(filters);
                case "datastore": return datastores(filters);
                default: throw new Answer(404, "not_found", "No such resource: " + path);
            }
        }
    }

    private Object session(HttpExchange exchange, String method) {
        synchronized (model) {
            if (method.equals("POST")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String[] userPw = null;
                if (auth != null && auth.startsWith("Basic ")) {
                    try {
                        userPw = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                                StandardCharsets.UTF_8).split(":", 2);
                    } catch (IllegalArgumentException e) {
                        userPw = null;
                    }
                }
                if (userPw == null || userPw.length != 2 || !model.checkLogin(userPw[0], userPw[1])) {
                    throw new Answer(401, "unauthenticated", "Authentication required.");
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                model.restSessions.add(id);
                return id;
            }
            String id = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
            if (id == null || !model.restSessions.contains(id)) {
                throw new Answer(401, "unauthenticated", "Authentication required.");
            }
            if (method.equals("DELETE")) {
                model.restSessions.remove(id);
                return null;
            }
            throw new Answer(404, "not_found", "No such operation: " + method);
        }
    }

    private Object vmon(String method, String name, String action) {
        String[] state = model.services.get(name);
        if (state == null) {
            throw new Answer(404, "not_found", "Service " + name + " not found.");
        }
        if (action == null && method.equals("GET")) {
            // startup_type is always AUTOMATIC in this stub, whereas vCenter reports each vmon
            // service's own startup type, which can also be MANUAL or DISABLED.
            return state[0].equals("STARTED") ? json("state", state[0], "startup_type", "AUTOMATIC", "health", state[1])
                    : json("state", state[0], "startup_type", "AUTOMATIC");
        }
        if (method.equals("POST") && ("stop".equals(action) || "start".equals(action) || "restart".equals(action))) {
            state[0] = action.equals("stop") ? "STOPPED" : "STARTED";
            state[1] = "HEALTHY";
            return null;
        }
        throw new Answer(404, "not_found", "No such operation: " + method + " " + action);
    }

    private Object single(String kind, String id) {
        if (kind.equals("cluster")) {
            VCenterModel.Compute c = model.computes.get(id);
            if (c == null || !c.cluster) {
                throw new Answer(404, "not_found", "Cluster " + id + " not found.");
            }
            // The resource pool id here is built from the cluster id by dropping its first eight
            // characters and prefixing resgroup-, whereas vCenter returns the id of the cluster's
            // actual root resource pool.
            return json("name", c.name, "resource_pool", "resgroup-" + c.id.substring(8));
        }
        if (kind.equals("datastore")) {
            VCenterModel.Datastore d = model.datastores.get(id);
            if (d == null) {
                throw new Answer(404, "not_found", "Datastore " + id + " not found.");
            }
            // type is always VMFS and thin_provisioning_supported always true in this stub,
            // whereas vCenter reports each datastore's own type (such as NFS or VSAN) and
            // capabilities.
            return json("name", d.name, "type", "VMFS", "accessible", accessible(d), "free_space", d.capacity - d.used,
                    "multiple_host_access", d.mounts.size() > 1, "thin_provisioning_supported", true);
        }
        throw new Answer(404, "not_found", "No such resource: " + kind + "/" + id);
    }

    /** A JSON object of key/value pairs (org.json's put may declare a checked JSONException). */
    static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static boolean accessible(VCenterModel.Datastore d) {
        return d.mounts.values().stream().anyMatch(m -> m[1]);
    }

    private static Map<String, List<String>> filters(String query) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return out;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8).replaceAll("\\.\\d+$", "");
            List<String> values = out.computeIfAbsent(key, k -> new ArrayList<>());
            for (String v : (kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "").split(",")) {
                if (!v.isEmpty()) {
                    values.add(v);
                }
            }
        }
        return out;
    }

    /** True if the object passes every filter; a filter naming an unknown key is a 400. */
    private static boolean pass(Map<String, List<String>> filters, Set<String> known, Map<String, String> values) {
        for (Map.Entry<String, List<String>> f : filters.entrySet()) {
            String key = f.getKey().startsWith("filter.") ? f.getKey().substring(7) : null;
            if (key == null || !known.contains(key)) {
                throw new Answer(400, "invalid_argument", "Unknown filter " + f.getKey());
            }
            if (!f.getValue().isEmpty() && !f.getValue().contains(values.get(key))) {
                return false;
            }
        }
        return true;
    }

    private JSONArray hosts(Map<String, List<String>> filters) {
        JSONArray out = new JSONArray();
        for (VCenterModel.Host h : model.hosts.values()) {
            Map<String, String> v = Map.of("hosts", h.id, "names", h.name, "clusters", h.parent.cluster
                    ? h.parent.id : "", "datacenters", h.parent.dc.id, "connection_states", h.connection);
            if (pass(filters, Set.of("hosts", "names", "clusters", "datacenters", "connection_states"), v)) {
                // power_state here simply follows connection_state (CONNECTED gives POWERED_ON,
                // anything else POWERED_OFF), whereas vCenter reports a host's power state
                // separately from its connection state.
                out.put(json("host", h.id, "name", h.name, "connection_state", h.connection,
                        "power_state", h.connection.equals("CONNECTED") ? "POWERED_ON" : "POWERED_OFF"));
            }
        }
        return out;
    }

    private JSONArray clusters(Map<String, List<String>> filters) {
        JSONArray out = new JSONArray();
        for (VCenterModel.Compute c : model.computes.values()) {
            if (c.cluster && pass(filters, Set.of("clusters", "names", "datacenters"),
                    Map.of("clusters", c.id, "names", c.name, "datacenters", c.dc.id))) {
                // HA and DRS are always reported as off in this stub, whereas vCenter gives each
                // cluster's configured settings.
                out.put(json("cluster", c.id, "name", c.name, "ha_enabled", false, "drs_enabled", false));
            }
        }
        return out;
    }

    private JSONArray datacenters(Map<String, List<String>> filters) {
        JSONArray out = new JSONArray();
        for (VCenterModel.Datacenter dc : model.datacenters.values()) {
            if (pass(filters, Set.of("datacenters", "names"), Map.of("datacenters", dc.id, "names", dc.name))) {
                out.put(json("datacenter", dc.id, "name", dc.name));
            }
        }
        return out;
    }

    private JSONArray datastores(Map<String, List<String>> filters) {
        JSONArray out = new JSONArray();
        for (VCenterModel.Datastore d : model.datastores.values()) {
            // Every datastore counts as VMFS for both the types filter and the answer here, unlike
            // vCenter, which also lists NFS, VSAN and other datastore types.
            String dc = d.mounts.isEmpty() ? "" : model.hosts.get(d.mounts.keySet().iterator().next()).parent.dc.id;
            if (pass(filters, Set.of("datastores", "names", "types", "datacenters"),
                    Map.of("datastores", d.id, "names", d.name, "types", "VMFS", "datacenters", dc))) {
                out.put(json("datastore", d.id, "name", d.name, "type", "VMFS", "free_space", d.capacity - d.used,
                        "capacity", d.capacity));
            }
        }
        return out;
    }
}
