package dorbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class ApplicationStartTest extends StandInTest {

	@Test
	public void answersThatItIsRunning() throws Exception {
		assertEquals("Storage Plugin Is Running", text("GET", "/pluginregistration/isApplicationRunning", null));
	}

	@Test
	public void listsNoArraysFromAnEmptyDatabase() throws Exception {
		arrays.deleteAll();
		JsonNode response = call("GET", "/discovery", null);
		assertEquals("SUCCESS", response.get("status").asText());
		// With no arrays, returnObject is JSON null, not an empty array.
		assertTrue(response.get("returnObject").isNull());
	}
}
