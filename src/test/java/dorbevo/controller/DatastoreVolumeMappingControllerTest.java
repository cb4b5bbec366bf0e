/*
 * Checks the storage-mapping endpoints against a discovered array: which arrays back the
 * datastores of a host or cluster, volume creation through a controller address, and the volume,
 * protocol and hosts shown for each datastore. Each test first calls sharedDatastore and
 * discoverArray, because a mapping needs both the known array and a datastore on it that the hosts
 * can see.
 */
package dorbevo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dorbevo.StandInTest;

public class DatastoreVolumeMappingControllerTest extends StandInTest {

	@Test
	public void listsTheArraysThatHoldDatastoresOfAHostOrCluster() throws Exception {
		sharedDatastore();
		long arrayId = discoverArray().getId();
		// A host and the cluster it belongs to must both report the same single array.
		for (String hostOrCluster : new String[] { "host-10", "domain-c7" }) {
			JsonNode arrays = call("GET", "/storage-mapping/storage-array/" + hostOrCluster, null).get("returnObject");
			assertEquals(hostOrCluster, 1, arrays.size());
			assertEquals(arrayId, arrays.get(0).get("id").asLong());
		}
		// host-12 holds no datastore on the array, so the reply carries a message instead of a
		// list.
		JsonNode none = call("GET", "/storage-mapping/storage-array/host-12", null);
		assertEquals("The Host or Cluster does not have volume mapping on Storage array.",
				none.get("returnMessage").asText());
	}

	@Test
	public void createsAVolume() throws Exception {
		discoverArray();
		// This endpoint names the array by controllerIP in the body, not by its repository id in
		// the path.
		ObjectNode volume = JSON.createObjectNode().put("controllerIP", standInAddress()).put("volumeName", "map-vol")
				.put("pool", "B").put("volumeSize", 4).put("volumeUnit", "GB");
		assertEquals("SUCCESS", call("POST", "/storage-mapping/create-volume", volume).get("status").asText());
		assertTrue(STAND_INS.array.volumeNames().contains("map-vol"));
	}

	@Test
	public void showsTheDatastoresOfAHostAndOfAClusterWithTheirVolumes() throws Exception {
		sharedDatastore();
		long arrayId = discoverArray().getId();
		// findParents gathers every object in the reply that has a datastoreName field, wherever
		// it sits, and the filter keeps the one for ds-shared.
		JsonNode mapping = call("GET", "/storage-mapping/host/host-10/storage/" + arrayId, null).get("returnObject")
				.findParents("datastoreName").stream().filter(m -> m.get("datastoreName").asText().equals("ds-shared"))
				.findFirst().get();
		assertEquals("ds-shared", mapping.get("volumeName").asText());
		assertEquals("iSCSI", mapping.get("protocol").asText());
		assertTrue(mapping.get("hosts").asText().contains("esx-01.lab"));

		// The cluster reply is only searched as text, because only the presence of ds-shared
		// matters here.
		String cluster = call("GET", "/storage-mapping/cluster/domain-c7/storage/" + arrayId, null).get("returnObject")
				.toString();
		assertTrue(cluster, cluster.contains("\"datastoreName\":\"ds-shared\""));
	}
}
