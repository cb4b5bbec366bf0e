/*
 * Exercises plugin registration against the vCenter model in STAND_INS.vcenter: logging in,
 * registering, checking the registration and reading its version, upgrading, unregistering,
 * restarting the vSphere client service and reading back the stored vCenter configuration. Every
 * endpoint answers with plain text, which the tests read through text. The unregister hook removes
 * the extension under KEY before each test, so every test starts unregistered and calls register
 * first when it needs a registration. Passwords travel AES-encrypted through AesUtil, either
 * URL-encoded in the query or through the extra name and value arguments of text.
 */
package dorbevo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.ManagedObjectReference;

import dorbevo.StandInTest;
import dorbevo.util.AesUtil;

public class RegistrationControllerTest extends StandInTest {

	/**
	 * Extension key under which the plugin is registered and looked up in the vCenter model.
	 */
	private static final String KEY = "com.dorbevo.storage";

	/**
	 * Query prefix with the vCenter address and the URL-encoded user, shared by every request.
	 */
	private String vcenter;

	/**
	 * The encrypted vCenter password; a test may replace it before calling register.
	 */
	private String password;

	@Before
	public void unregister() throws Exception {
		vcenter = "vcenterIP=" + standInAddress() + "&username=" + URLEncoder.encode(VCENTER_USER, "UTF-8");
		password = AesUtil.encrypt(VCENTER_PASSWORD);
		// An extension is unregistered only if one exists, so the hook also works when nothing is
		// registered.
		if (STAND_INS.vcenter.extension(KEY) != null) {
			// unregisterExtension needs a reference to the extension manager, built here by hand
			// with type and value ExtensionManager.
			ManagedObjectReference extensionManager = new ManagedObjectReference();
			extensionManager.setType("ExtensionManager");
			extensionManager.setValue("ExtensionManager");
			STAND_INS.vcenter.unregisterExtension(extensionManager, KEY);
		}
	}

	private String register() throws Exception {
		// Registers with a fixed thumbprint, address and port; the address and port end up in the
		// client URL that the registration test checks.
		return text("GET", "/pluginregistration/registerPlugin?" + vcenter + "&password=" + encoded(password)
				+ "&serverThumbprint=AA:BB&ipAddress=127.0.0.1&portNumber=8080", null);
	}

	private static String encoded(String value) throws Exception {
		// Characters such as '+' or '=' would change meaning in a query string, so values pass
		// through URLEncoder.
		return URLEncoder.encode(value, "UTF-8");
	}

	@Test
	public void logsInWithAPlainOrEncodedPasswordAndRefusesAWrongOne() throws Exception {
		String login = "/pluginregistration/loginTovCenterServer?" + vcenter + "&password=";
		assertEquals("Response:Success: Login to vCenter Server successful.",
				text("GET", login + encoded(VCENTER_PASSWORD), null));
		// Login accepts the encrypted form of the password as well as the plain one.
		assertEquals("Response:Success: Login to vCenter Server successful.", text("GET", login + encoded(password), null));
		assertEquals("Response:Error: Invalid credentials. Please enter the correct credentials to login.",
				text("GET", login + "wrong", null));
	}

	@Test
	public void registersThePluginWithItsTasksPrivilegesAndRoles() throws Exception {
		String registered = "/pluginregistration/isPluginAlreadyRegistered?" + vcenter + "&password=" + encoded(password);
		// Checking while nothing is registered answers that registration is starting.
		assertEquals("Response:Success: Plugin is not registered, registering now...", text("GET", registered, null));
		assertEquals("Response:Success: Plugin registration successful.", register());

		Extension extension = STAND_INS.vcenter.extension(KEY);
		// The client URL is built from the ipAddress and portNumber passed to register.
		assertEquals("https://127.0.0.1:8080/storage/dorbevo-bundle.zip", extension.getClient().get(0).getUrl());
		assertTrue(extension.getTaskList().stream().map(ExtensionTaskTypeInfo::getTaskID).collect(Collectors.toList())
				.contains("STORAGE_PROVISIONING_TASK"));
		// The registered extension carries 7 resources.
		assertEquals(7, extension.getResourceList().size());
		assertTrue(STAND_INS.vcenter.privileges().contains("storage.manageStorage"));
		assertTrue(STAND_INS.vcenter.roles().get("Storage Admin").contains("storage.provisionDatastores"));
		assertTrue(STAND_INS.vcenter.roles().get("Storage Read-only").contains("storage.viewBasicInfo"));
		// The read-only role gets viewBasicInfo but not manageStorage.
		assertTrue(!STAND_INS.vcenter.roles().get("Storage Read-only").contains("storage.manageStorage"));
		// Registration writes the encrypted password into the properties file, which stores each
		// '=' escaped with a backslash, so the expected line escapes it the same way.
		assertTrue(Files.readAllLines(Paths.get("config/vCenterServerProperties.properties"))
				.contains("vCenterServerPassword=" + password.replace("=", "\\=")));
		// A vCenter event records the successful registration.
		assertTrue(STAND_INS.vcenter.events().stream()
				.anyMatch(event -> event.getMessage().startsWith("Plugin registration successful.")));

		assertEquals("Response:Success: Plugin is already registered", text("GET", registered, null));
		assertEquals("Response:Success:1.0.0", text("GET",
				"/pluginregistration/getRegisterPluginVersion?" + vcenter, null, "password", password));
		// A second registration under the same key is refused.
		assertEquals("Response:Error: Plugin registration failed because the plugin is already registered", register());
	}

	@Test
	public void reportsAnUnreachableVCenterWhenCheckingTheRegistration() throws Exception {
		// The vCenter address is swapped for an unreachable one, and the check reports a
		// connection issue.
		assertEquals("Response:Error: There was some issue while connecting to the vCenter server. "
				+ "Please check the logs for more details.", text("GET", "/pluginregistration/isPluginAlreadyRegistered?"
				+ vcenter.replace(standInAddress(), "127.0.0.1:1") + "&password=" + encoded(password), null));
	}

	@Test
	public void refusesToRegisterWithAWrongPassword() throws Exception {
		password = AesUtil.encrypt("wrong");
		// A password that fails to log in stops registration and leaves no extension.
		assertEquals("Response:Error: Plugin registration failed. Please check the logs for more details", register());
		assertNull(STAND_INS.vcenter.extension(KEY));
	}

	@Test
	public void updatesThePluginAndRestartsTheClientService() throws Exception {
		register();
		// Lowering the stored version gives the update an older registration to replace;
		// afterwards the version and thumbprint come from the update.
		STAND_INS.vcenter.extension(KEY).setVersion("0.9.0");
		assertEquals("Response:Success: Plugin upgraded successfully.", text("GET", "/pluginregistration/updatePlugin?"
				+ vcenter + "&serverThumbprint=AA:CC&ipAddress=127.0.0.1&portNumber=8080", null, "password", password));
		assertEquals("1.0.0", STAND_INS.vcenter.extension(KEY).getVersion());
		assertEquals("AA:CC", STAND_INS.vcenter.extension(KEY).getServer().get(0).getServerThumbprint());
		assertEquals("STARTED", STAND_INS.vcenter.serviceState("vsphere-ui"));
	}

	@Test
	public void restartsTheVSphereServiceAndRefusesAWrongPassword() throws Exception {
		// The count of deleted folders is read first, so the test compares only its own change.
		int deletes = STAND_INS.vcenter.serenityDeletes();
		assertEquals("Response:Error: Invalid credentials. Please enter the correct credentials to login.",
				text("GET", "/pluginregistration/restartvSphereService?" + vcenter + "&serviceName=vsphere-ui", null,
						"password", AesUtil.encrypt("wrong")));
		// A wrong password deletes nothing; the correct one deletes once and leaves the service
		// started.
		assertEquals(deletes, STAND_INS.vcenter.serenityDeletes());
		assertEquals("Successfully deleted the folder.", text("GET", "/pluginregistration/restartvSphereService?"
				+ vcenter + "&serviceName=vsphere-ui", null, "password", password));
		assertEquals(deletes + 1, STAND_INS.vcenter.serenityDeletes());
		assertEquals("STARTED", STAND_INS.vcenter.serviceState("vsphere-ui"));
	}

	@Test
	public void unregistersThePlugin() throws Exception {
		register();
		assertEquals("Response:Success: Plugin is unregistered successfully.", text("GET",
				"/pluginregistration/unRegisterPlugin?" + vcenter, null, "password", password));
		assertNull(STAND_INS.vcenter.extension(KEY));
	}

	@Test
	public void showsTheVCenterConfigThatRegistrationWrote() throws Exception {
		// The reply holds only ip and username, with no password.
		assertEquals("{\"ip\":\"" + standInAddress() + "\",\"username\":\"" + VCENTER_USER + "\"}",
				text("GET", "/pluginregistration/vcenter-config-details", null));
	}
}
