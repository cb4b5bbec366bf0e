/*
 * Takes array snapshots of a datastore, lists and deletes them, and clones datastores from them,
 * then inspects the vCenter model in STAND_INS.vcenter and the array in STAND_INS.array. Every
 * request names the datastore by the id that source returns. takeSnapshot fetches the datastore's
 * volume first and then posts the snapshot. Clones run as tasks through runTask, and the tests
 * check the final Task state and error message. knowTheArray discovers the array again before each
 * test, since one test removes it.
 */
package dorbevo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim25.TaskInfoState;

import dorbevo.StandInTest;
import standin.vcenter.VCenterModel.DatastoreState;
import standin.vcenter.VCenterModel.Task;

/**
 * Array snapshots of a datastore and clones made from them, on one iSCSI datastore of the cluster
 * that all tests share (each create costs the program's fixed 20 s wait).
 */
public class SnapshotManagementControllerTest extends StandInTest {

	/**
	 * Name of the shared datastore, which is also the name of its volume on the array.
	 */
	private static final String SOURCE = "snapsrc";

	@Before
	public void knowTheArray() throws Exception {
		// Needed before every test, because refusesToDeleteASnapshotOfADatastoreOnNoListedArray
		// removes the array from the repository.
		discoverArray();
	}

	/** The shared datastore on both hosts of the cluster, created on first use as the UI creates one. */
	private String source() throws Exception {
		// The datastore outlasts each test, so later tests reuse it instead of creating it again.
		if (STAND_INS.vcenter.datastoreByName(SOURCE) == null) {
			runTask("POST", "/datastore", datastoreRequest(SOURCE, "iSCSI", "A", "host-10", "host-11"));
		}
		// The vCenter id of the datastore, which every snapshot and clone request uses.
		return STAND_INS.vcenter.datastoreByName(SOURCE).id;
	}

	/** Takes an array snapshot of the shared datastore as the UI does: volume first, then the snapshot. */
	private JsonNode takeSnapshot(String name) throws Exception {
		// The volume object returned for the datastore becomes the request body, with snapName and
		// datastoreId added.
		ObjectNode snapshot = (ObjectNode) call("GET", "/volume/datastoreID/" + source(), null).get("returnObject");
		return call("POST", "/snapshot", snapshot.put("snapName", name).put("datastoreId", source()));
	}

	/**
	 * Collects the names of the snapshots listed for the shared datastore.
	 */
	private List<String> snapshotNames() throws Exception {
		List<String> names = new ArrayList<>();
		call("GET", "/snapshots/datastoreID/" + source(), null).get("returnObject")
				.forEach(s -> names.add(s.get("snapshotName").asText()));
		return names;
	}

	/**
	 * These tests use bySnapshot or byCopyVolume as cloneType; a byCopyVolume request may add a
	 * pool to the returned object.
	 */
	private ObjectNode clone(String snapshot, String name, String cloneType) throws Exception {
		return JSON.createObjectNode().put("snapshotName", snapshot).put("datastoreID", source())
				.put("newDatastoreName", name).put("cloneType", cloneType);
	}

	@Test
	public void takesAQuiescedSnapshotAndListsIt() throws Exception {
		JsonNode volume = call("GET", "/volume/datastoreID/" + source(), null).get("returnObject");
		assertEquals(SOURCE, volume.get("volumeName").asText());
		assertEquals(standInAddress(), volume.get("controllerIP").asText());

		// vm-21 is placed on the datastore, so taking the snapshot involves that VM.
		STAND_INS.vcenter.placeVm("vm-21", SOURCE);
		// Only history entries added after this point are compared.
		int history = STAND_INS.vcenter.snapshotHistory("vm-21").size();
		assertEquals("snapshot.created.successfully", takeSnapshot("snap-1").get("returnMessage").asText());
		List<String> vmSnapshots = STAND_INS.vcenter.snapshotHistory("vm-21");
		// The VM snapshot is created quiesced and removed again once the array snapshot is taken.
		assertEquals(List.of("create vm-21_PLUGIN_SNAP quiesced", "remove vm-21_PLUGIN_SNAP"),
				vmSnapshots.subList(history, vmSnapshots.size()));

		JsonNode snapshot = null;
		for (JsonNode s : call("GET", "/snapshots/datastoreID/" + source(), null).get("returnObject")) {
			// The loop keeps the last entry named snap-1, so snapshot stays null if none is
			// listed.
			snapshot = s.get("snapshotName").asText().equals("snap-1") ? s : snapshot;
		}
		assertEquals(SOURCE, snapshot.get("volumeName").asText());
		long taken = Long.parseLong(snapshot.get("timeStamp").asText());
		// timeStamp is in seconds: currentTimeMillis divided by 1000 must lie within 120 s of it.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - taken) < 120);
	}

	@Test
	public void aPoweredOnVmWithoutToolsFailsTheQuiesce() throws Exception {
		source();
		STAND_INS.vcenter.placeVm("vm-21", SOURCE);
		// The VM is powered on without tools, so its quiesced snapshot cannot be created.
		STAND_INS.vcenter.setVmState("vm-21", true, false);
		try {
			int history = STAND_INS.vcenter.snapshotHistory("vm-21").size();
			JsonNode answer = takeSnapshot("snap-notools");
			List<String> vmSnapshots = STAND_INS.vcenter.snapshotHistory("vm-21");
			assertEquals(List.of("create-failed vm-21_PLUGIN_SNAP"), vmSnapshots.subList(history, vmSnapshots.size()));
			assertTrue(STAND_INS.vcenter.snapshots("vm-21").isEmpty());
			// The failed quiesce is only logged: the array snapshot is taken all the same.
			assertEquals("snapshot.created.successfully", answer.get("returnMessage").asText());
			assertTrue(snapshotNames().contains("snap-notools"));
		} finally {
			// The VM gets its tools back for later tests.
			STAND_INS.vcenter.setVmState("vm-21", true, true);
		}
	}

	@Test
	public void deletesASnapshot() throws Exception {
		takeSnapshot("snap-del");
		assertTrue(snapshotNames().contains("snap-del"));
		JsonNode deleted = call("DELETE", "/snapshot/snap-del/datastoreID/" + source(), null);
		assertEquals("snapshot.deleted.successfully", deleted.get("returnMessage").asText());
		assertFalse(snapshotNames().contains("snap-del"));
		// Deleting the snapshot also removes its volume from the array.
		assertFalse(STAND_INS.array.volumeNames().contains("snap-del"));
	}

	@Test
	public void refusesToDeleteAnUnknownSnapshot() throws Exception {
		JsonNode deleted = call("DELETE", "/snapshot/no-such-snap/datastoreID/" + source(), null);
		assertEquals("FAIL", deleted.get("status").asText());
		// The array's error for the unknown volume is returned unchanged as the message.
		assertEquals("ERROR: [3] The volume no-such-snap was not found.", deleted.get("returnMessage").asText());
	}

	@Test
	public void refusesToDeleteASnapshotOfADatastoreOnNoListedArray() throws Exception {
		takeSnapshot("snap-kept");
		// Removing the array from the repository leaves the datastore on no listed array, so the
		// delete is refused and the snapshot volume remains.
		call("DELETE", "/discovery/" + discoverArray().getId(), null);
		JsonNode deleted = call("DELETE", "/snapshot/snap-kept/datastoreID/" + source(), null);
		assertEquals("FAIL", deleted.get("status").asText());
		assertTrue(STAND_INS.array.volumeNames().contains("snap-kept"));
	}

	@Test
	public void validatesTheNameOfAClone() throws Exception {
		takeSnapshot("snap-val");
		JsonNode free = call("POST", "/cloneSnapshot/validate", clone("snap-val", "clone-free", "bySnapshot"));
		assertEquals("SUCCESS", free.get("status").asText());
		// A free name is echoed back as the message.
		assertEquals("clone-free", free.get("returnMessage").asText());
		// The upper-cased source name clashes with the existing datastore, so the name check
		// ignores case.
		assertEquals("ds.name.already.exists", call("POST", "/cloneSnapshot/validate",
				clone("snap-val", SOURCE.toUpperCase(), "bySnapshot")).get("returnMessage").asText());
		// A name already used by a volume on the array, here the snapshot itself, is refused with
		// its own message.
		assertEquals("volume.name.already.exists", call("POST", "/cloneSnapshot/validate",
				clone("snap-val", "snap-val", "bySnapshot")).get("returnMessage").asText());
	}

	@Test
	public void showsTheVolumeAndPoolsOfADatastoreToCloneIt() throws Exception {
		JsonNode details = call("GET", "/snapshot-clone-details/" + source(), null).get("returnObject");
		assertEquals(SOURCE, details.get("existingVolumeName").asText());
		// The default pool is the pool of the datastore's volume, A for the shared datastore.
		assertEquals("A", details.get("defaultPool").asText());
		assertEquals(standInAddress(), details.get("controllerIP").asText());
		Set<String> pools = new TreeSet<>();
		details.get("pools").forEach(p -> pools.add(p.get("name").asText()));
		assertEquals(Set.of("A", "B"), pools);
	}

	@Test
	public void clonesADatastoreFromASnapshot() throws Exception {
		takeSnapshot("snap-clone");
		Task task = runTask("POST", "/cloneSnapshot", clone("snap-clone", "clone-snap", "bySnapshot"));
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);

		// A copy of the source's file system on a new LUN, resignatured and mounted on both hosts.
		DatastoreState clone = STAND_INS.vcenter.datastoreByName("clone-snap");
		DatastoreState source = STAND_INS.vcenter.datastoreByName(SOURCE);
		assertNotEquals(source.uuid, clone.uuid);
		assertNotEquals(source.naa, clone.naa);
		assertEquals(Map.of("host-10", true, "host-11", true), clone.mounted);
		// No host is left with an unresolved device once the clone is mounted.
		assertTrue(STAND_INS.vcenter.unresolvedDevices("host-10").isEmpty());
		assertTrue(STAND_INS.vcenter.unresolvedDevices("host-11").isEmpty());
		// The clone's volume carries the new datastore name.
		assertEquals("clone-snap", call("GET", "/volume/datastoreID/" + clone.id, null).get("returnObject")
				.get("volumeName").asText());
	}

	@Test
	public void clonesADatastoreByCopyingASnapshotIntoAnotherPool() throws Exception {
		takeSnapshot("snap-copy");
		Task task = runTask("POST", "/cloneSnapshot", clone("snap-copy", "clone-copy", "byCopyVolume").put("pool", "B"));
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);

		DatastoreState clone = STAND_INS.vcenter.datastoreByName("clone-copy");
		assertNotEquals(STAND_INS.vcenter.datastoreByName(SOURCE).uuid, clone.uuid);
		assertEquals(Map.of("host-10", true, "host-11", true), clone.mounted);
		JsonNode details = call("GET", "/snapshot-clone-details/" + clone.id, null).get("returnObject");
		assertEquals("clone-copy", details.get("existingVolumeName").asText());
		// The copy lands in pool B, which then becomes the clone's default pool.
		assertEquals("B", details.get("defaultPool").asText());
	}

	@Test
	public void aCloneUnderTheNameOfADatastoreFailsAndLeavesNoVolume() throws Exception {
		// SOURCE names the datastore's volume rather than a snapshot, and the upper-cased target
		// clashes with the shared datastore, so the task ends in ERROR.
		Task task = runTask("POST", "/cloneSnapshot", clone(SOURCE, SOURCE.toUpperCase(), "byCopyVolume"));
		assertEquals(TaskInfoState.ERROR, task.state);
		assertEquals("ERROR::Datastore with same name already exists.", task.errorMessage());
		// The failed clone leaves no volume on the array under the target name.
		assertFalse(STAND_INS.array.volumeNames().contains(SOURCE.toUpperCase()));
	}
}
