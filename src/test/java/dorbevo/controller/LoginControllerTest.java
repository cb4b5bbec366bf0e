/*
 * Logs into the array through the storage-array endpoints and reads its controllers and volumes as
 * raw array objects. Each object has a basetype and a list of properties with a name and content,
 * which the property helper searches. A wrong password yields FAIL with login.fail.
 */
package dorbevo.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dorbevo.StandInTest;

public class LoginControllerTest extends StandInTest {

	@Test
	public void logsInAndReadsTheControllersAndVolumes() throws Exception {
		ObjectNode login = JSON.createObjectNode().put("storageArrayIP", standInAddress()).put("username", "manage")
				.put("password", "!manage");
		assertEquals("login.success", call("POST", "/storage-array/login", login).get("returnMessage").asText());

		JsonNode controllers = call("GET", "/storage-array/signup", login).get("rootObjects");
		// The signup reply holds two controller objects.
		assertEquals(2, controllers.size());
		assertEquals("controllers", controllers.get(0).get("basetype").asText());
		// The first controller's ip-address property is the address the array was reached at.
		assertEquals(standInAddress(), property(controllers.get(0), "ip-address"));

		JsonNode volumes = call("POST", "/storage-array/volumes", login).get("rootObjects");
		assertEquals("volumes", volumes.get(0).get("basetype").asText());
		assertEquals("Vol0001", property(volumes.get(0), "volume-name"));
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		ObjectNode login = JSON.createObjectNode().put("storageArrayIP", standInAddress()).put("username", "manage")
				.put("password", "!wrong");
		JsonNode response = call("POST", "/storage-array/login", login);
		assertEquals("FAIL", response.get("status").asText());
		assertEquals("login.fail", response.get("returnMessage").asText());
	}

	/**
	 * Returns the content of the first property whose name matches, or null when none does; the
	 * object must carry a properties array.
	 */
	private static String property(JsonNode object, String name) {
		for (JsonNode property : object.get("properties")) {
			if (property.get("name").asText().equals(name)) {
				return property.get("content").asText();
			}
		}
		return null;
	}
}
