package dorbevo;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.junit4.SpringRunner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dorbevo.config.SpringBootConfig;
import dorbevo.entity.StorageArray;
import dorbevo.storageRepository.StorageArrayCrudRepository;
import dorbevo.util.AesUtil;
import dorbevo.util.VCenterServerUtilities;
import dorbevo.vmware.auth.HttpsConnSocketFactory;
import dorbevo.vmware.task.StorageTaskExecutor;
import standin.StandIns;
import standin.vcenter.VCenterModel;

/**
 * Runs the program against the stand-ins, through its REST endpoints as the plug-in's UI calls
 * them. One pair of stand-ins serves the whole run, since the program keeps its vCenter
 * connection once made.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = SpringBootConfig.class, webEnvironment = WebEnvironment.RANDOM_PORT)
public abstract class StandInTest {

	protected static final String VCENTER_USER = "administrator@vsphere.local";

	protected static final String VCENTER_PASSWORD = "StandIn!23";

	protected static final StandIns STAND_INS = startStandIns();

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	protected static final ObjectMapper JSON = new ObjectMapper();

	@LocalServerPort
	private int port;

	@Autowired
	protected StorageArrayCrudRepository arrays;

	@Autowired
	private StorageTaskExecutor taskExecutor;

	private static StandIns startStandIns() {
		try {
			Files.createDirectories(Paths.get("config"));
			HttpsConnSocketFactory.setDefaultSSLSocketFactory();
			StandIns standIns = StandIns.start(0);
			// As plug-in registration leaves it: the program reaches vCenter at the stand-in.
			new VCenterServerUtilities().updatevCenterServerPropertiesFile("127.0.0.1:" + standIns.port(),
					VCENTER_USER, VCENTER_PASSWORD, "8080", "1.0.0");
			return standIns;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected static String standInAddress() {
		return "127.0.0.1:" + STAND_INS.port();
	}

	/** Calls the program with a JSON body (or none) and headers (name, value, ...), and gives its answer as text. */
	protected String text(String method, String path, Object body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? BodyPublishers.noBody()
						: BodyPublishers.ofString(JSON.writeValueAsString(body)));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), BodyHandlers.ofString()).body();
	}

	protected JsonNode call(String method, String path, Object body) throws Exception {
		return JSON.readTree(text(method, path, body));
	}

	protected static ObjectNode credentials(String user, String password) throws Exception {
		return JSON.createObjectNode().put("storageArrayIP", standInAddress()).put("username", user)
				.put("password", AesUtil.encrypt(password));
	}

	/**
	 * Calls an endpoint that starts one of the program's background jobs, waits until the job (and
	 * any rollback) is done, and gives the plug-in's vCenter task for it.
	 */
	protected VCenterModel.Task runTask(String method, String path, Object body) throws Exception {
		int before = STAND_INS.vcenter.tasks().size();
		JsonNode started = call(method, path, body);
		assertEquals(started.toString(), "SUCCESS", started.get("status").asText());
		ThreadPoolExecutor pool = taskExecutor.getThreadPoolExecutor();
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
			Thread.sleep(100);
		}
		return STAND_INS.vcenter.tasks().subList(before, STAND_INS.vcenter.tasks().size()).stream()
				.filter(task -> task.descriptionId.startsWith("STORAGE_")).findFirst().get();
	}

	/** A request for a new 10 GB VMFS 6 datastore on the stand-in array, as the UI sends it. */
	protected ObjectNode datastoreRequest(String name, String protocol, String pool, String... hostIds)
			throws Exception {
		ObjectNode request = JSON.createObjectNode().put("storageServerId", discoverArray().getId().toString())
				.put("storageServerIP", standInAddress()).put("datastoreName", name).put("datastoreSize", 10)
				.put("datastoreSizeUnit", "GB").put("initiatorProtocol", protocol).put("pool", pool)
				.put("vmfsVersion", 6);
		for (String hostId : hostIds) {
			request.withArray("hosts").add(host(hostId));
		}
		return request;
	}

	/**
	 * The vCenter id of datastore "ds-shared", made once per run over iSCSI on host-10 for the tests
	 * that work on an existing datastore.
	 */
	protected String sharedDatastore() throws Exception {
		if (STAND_INS.vcenter.datastoreByName("ds-shared") == null) {
			runTask("POST", "/datastore", datastoreRequest("ds-shared", "iSCSI", "A", "host-10"));
		}
		return STAND_INS.vcenter.datastoreByName("ds-shared").id;
	}

	/**
	 * A host as the program describes it, the form the UI sends it back in: from the cluster's list
	 * (GET /cluster-details/domain-c7) for a host of the cluster, else from GET /host-details.
	 */
	protected JsonNode host(String hostId) throws Exception {
		for (JsonNode host : call("GET", "/cluster-details/domain-c7", null).get("returnObject")) {
			if (host.get("hostID").asText().equals(hostId)) {
				return host;
			}
		}
		return call("GET", "/host-details/" + hostId, null).get("returnObject").get(0);
	}

	/** Discovers the stand-in array, as user manage, unless it is known already. */
	protected StorageArray discoverArray() throws Exception {
		if (arrays.findByStorageArrayIP(standInAddress()) == null) {
			call("POST", "/discovery", credentials("manage", "!manage"));
		}
		return arrays.findByStorageArrayIP(standInAddress());
	}
}
