// Stand-in: a storage array and a vCenter server for the plug-in's runs and tests, since neither can be had here.
package standin;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.array.ArrayModel;
import standin.array.ArrayStandIn;
import standin.vcenter.VCenterModel;
import standin.vcenter.VCenterRest;
import standin.vcenter.VimServer;

/**
 * Starts the stand-ins in one process, over one HTTPS port with a self-signed certificate: the
 * array answers under /api, seeded from standin/array-seed.json; vCenter answers the vim25 port
 * under /sdk/vimService and its REST calls under /rest and /ui, seeded from
 * standin/vcenter-seed.json. The two share the array's model: hosts see the volumes mapped to
 * their initiators.
 */
public final class StandIns {

    public final ArrayModel array;

    public final VCenterModel vcenter;

    private final HttpsServer server;

    private final ExecutorService executor;

    private StandIns(HttpsServer server, ExecutorService executor, ArrayModel array, VCenterModel vcenter) {
        this.server = server;
        this.executor = executor;
        this.array = array;
        this.vcenter = vcenter;
    }

    /** Starts the stand-ins on the port, or on a free one when it is 0. */
    public static StandIns start(int port) throws Exception {
        // Without it every small answer waits for a delayed TCP acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        ArrayModel array = new ArrayModel(seed("array-seed.json"));
        server.createContext("/api/", new ArrayStandIn(array));
        VCenterModel vcenter = new VCenterModel(seed("vcenter-seed.json"), array);
        server.createContext("/sdk/vimService", new VimServer(vcenter));
        VCenterRest rest = new VCenterRest(vcenter);
        server.createContext("/rest/", rest);
        server.createContext("/ui/", rest);
        server.start();
        return new StandIns(server, executor, array, vcenter);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static JSONObject seed(String name) {
        try (InputStream in = StandIns.class.getResourceAsStream(name);
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the seed " + name, e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandIns.class.getResourceAsStream("standin.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in storage array and vCenter listening on https://127.0.0.1:" + standIns.port());
    }
}
