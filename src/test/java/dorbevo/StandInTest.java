package dorbevo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Paths;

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
import standin.StandIns;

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

	/** Discovers the stand-in array, as user manage, unless it is known already. */
	protected StorageArray discoverArray() throws Exception {
		if (arrays.findByStorageArrayIP(standInAddress()) == null) {
			call("POST", "/discovery", credentials("manage", "!manage"));
		}
		return arrays.findByStorageArrayIP(standInAddress());
	}
}
