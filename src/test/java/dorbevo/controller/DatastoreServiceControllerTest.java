package dorbevo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim25.TaskInfoState;

import dorbevo.StandInTest;
import standin.vcenter.VCenterModel;

public class DatastoreServiceControllerTest extends StandInTest {

	/**
	 * Returns the host ids the program lists for the datastore, in the order it answers; comparing
	 * with text such as "[host-10, host-11]" therefore checks that order as well.
	 */
	private List<String> mountedHosts(String datastoreId) throws Exception {
		List<String> hosts = new ArrayList<>();
		call("GET", "/datastore/host-mount-details/" + datastoreId, null).get("returnObject")
				.forEach(host -> hosts.add(host.get("hostID").asText()));
		return hosts;
	}

	/**
	 * The details answer holds the volume name, the volume size in GB, the array id and the NAA
	 * that these tests read.
	 */
	private JsonNode details(String datastoreId) throws Exception {
		return call("GET", "/datastore/details/" + datastoreId, null).get("returnObject");
	}

	@Test
	public void createsAnIscsiDatastoreOnANewVolumeOfOneHost() throws Exception {
		// The first test that runs creates ds-shared; later calls return the same id.
		String id = sharedDatastore();
		assertEquals("ds-shared", details(id).get("volumeName").asText());
		// volumeSize is a GB count given as text; shifting by 30 turns it into bytes, e.g. 10 <<
		// 30 = 10737418240, which must equal vCenter's capacity. Both sides are read live because
		// the expand test may already have grown it.
		assertEquals(STAND_INS.vcenter.datastoreByName("ds-shared").capacity,
				Long.parseLong(details(id).get("volumeSize").asText()) << 30);
		assertEquals("[host-10]", mountedHosts(id).toString());
		// The answer is compared as raw text, so field order and names must stay exactly as the
		// program writes them.
		assertEquals("{\"accessible\":true,\"isExpandDatastore\":true,\"hostForUnmount\":true,\"hostForMount\":true,"
				+ "\"discoverd\":true}", text("GET", "/datastore/storageDatastores/" + id, null));
	}

	@Test
	public void createsAnFcDatastoreOnTheCluster() throws Exception {
		// Both hosts belong to cluster domain-c7, so the task is expected on the cluster rather
		// than on a single host.
		VCenterModel.Task task = runTask("POST", "/datastore", datastoreRequest("ds-fc", "FC", "B", "host-10", "host-11"));
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);
		assertEquals("ClusterComputeResource:domain-c7", task.entity);
		String id = STAND_INS.vcenter.datastoreByName("ds-fc").id;
		assertEquals("[host-10, host-11]", mountedHosts(id).toString());
		// findParents gathers every node with a name field from the volume list; the one named
		// ds-fc must sit in pool B, as requested.
		assertEquals("B", call("GET", "/discovery/all-volumes/" + discoverArray().getId(), null).get("returnObject")
				.findParents("name").stream().filter(v -> v.get("name").asText().equals("ds-fc")).findFirst().get()
				.get("pool").asText());
	}

	@Test
	public void createsADatastoreOnAnExistingVolumeCopy() throws Exception {
		String source = sharedDatastore();
		// Copies ds-shared's volume on the array as ds-shared-copy, which the request below then
		// uses as an existing volume.
		ObjectNode snapshot = JSON.createObjectNode().put("controllerIP", standInAddress())
				.put("volumeName", "ds-shared").put("snapName", "ds-shared-copy").put("datastoreId", source);
		assertEquals("SUCCESS", call("POST", "/snapshot", snapshot).get("status").asText());

		// With existingVolumeName set, the new datastore must sit on that volume, as the
		// volumeName check below shows.
		ObjectNode request = datastoreRequest("ds-existing", "iSCSI", "A", "host-10").put("existingVolumeName",
				"ds-shared-copy");
		VCenterModel.Task task = runTask("POST", "/datastore", request);
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);
		String id = STAND_INS.vcenter.datastoreByName("ds-existing").id;
		assertEquals("ds-shared-copy", details(id).get("volumeName").asText());
		// The copy starts from ds-shared's volume, yet the new datastore must come out with a uuid
		// of its own.
		assertFalse(STAND_INS.vcenter.datastoreByName("ds-existing").uuid
				.equals(STAND_INS.vcenter.datastoreByName("ds-shared").uuid));
	}

	@Test
	public void rollsBackTheVolumeWhenVCenterRefusesTheDatastore() throws Exception {
		// VMFS version 3 makes the job fail, and the test expects neither a datastore nor an array
		// volume of that name to remain.
		VCenterModel.Task task = runTask("POST", "/datastore",
				datastoreRequest("ds-vmfs3", "iSCSI", "A", "host-10").put("vmfsVersion", 3));
		assertEquals(TaskInfoState.ERROR, task.state);
		assertNull(STAND_INS.vcenter.datastoreByName("ds-vmfs3"));
		assertFalse(STAND_INS.array.volumeNames().contains("ds-vmfs3"));
	}

	@Test
	public void refusesADatastoreNameInUseAndHostsTheArrayDoesNotKnow() throws Exception {
		sharedDatastore();
		// DS-SHARED differs from ds-shared only in case and is still refused, so the name check
		// ignores case; no volume of that name may be made.
		VCenterModel.Task task = runTask("POST", "/datastore", datastoreRequest("DS-SHARED", "iSCSI", "A", "host-10"));
		assertEquals(TaskInfoState.ERROR, task.state);
		assertTrue(task.errorMessage(), task.errorMessage().contains("Datastore with same name already exists."));
		assertFalse(STAND_INS.array.volumeNames().contains("DS-SHARED"));

		// The array doesn't know host-12 (esx-03.lab) for iSCSI, so the job fails and names it;
		// the delete test below uses the same host over FC without error.
		task = runTask("POST", "/datastore", datastoreRequest("ds-esx03", "iSCSI", "A", "host-12"));
		assertEquals(TaskInfoState.ERROR, task.state);
		assertTrue(task.errorMessage(), task.errorMessage().contains("esx-03.lab as initiators/adapters are not discovered"));
		assertFalse(STAND_INS.array.volumeNames().contains("ds-esx03"));
	}

	@Test
	public void validatesRequestsAgainstTheArrayAndVCenter() throws Exception {
		String shared = sharedDatastore();
		// validate answers with message keys rather than tasks; ds.request.validated means every
		// check passed.
		assertEquals("ds.request.validated",
				call("POST", "/datastore/validate", datastoreRequest("ds-new", "iSCSI", "A", "host-10", "host-11"))
						.get("returnMessage").asText());
		assertEquals("ds.name.already.exists", call("POST", "/datastore/validate",
				datastoreRequest("ds-shared", "iSCSI", "A", "host-10")).get("returnMessage").asText());
		// For unknown hosts, the key comes with the host names in parentheses as returnObject.
		JsonNode undiscovered = call("POST", "/datastore/validate", datastoreRequest("ds-new", "iSCSI", "A", "host-12"));
		assertEquals("datastore.validate.discovered", undiscovered.get("returnMessage").asText());
		assertEquals("(esx-03.lab)", undiscovered.get("returnObject").asText());
		ObjectNode noArray = datastoreRequest("ds-new", "iSCSI", "A", "host-10");
		// Without storageServerId, the check reports only the missing array id.
		noArray.remove("storageServerId");
		assertEquals("storage.id.missing",
				call("POST", "/datastore/validate", noArray).get("returnMessage").asText());

		// host-11 alone passes the discovery check, and adding host-12 makes the whole request
		// fail.
		ObjectNode mount = JSON.createObjectNode().put("datastoreID", shared);
		mount.withArray("hosts").add(host("host-11"));
		assertEquals("SUCCESS", call("POST", "/datastore/validateHostDiscovery", mount).get("status").asText());
		mount.withArray("hosts").add(host("host-12"));
		assertEquals("datastore.validate.discovered",
				call("POST", "/datastore/validateHostDiscovery", mount).get("returnMessage").asText());
	}

	@Test
	public void offersTheArraysAndPoolsForANewDatastore() throws Exception {
		long arrayId = discoverArray().getId();
		JsonNode array = call("GET", "/datastore/storageForDatastore", null).get("returnObject").get(0);
		assertEquals(arrayId, array.get("id").asLong());
		// The protocols are compared as JSON text, so both which ones appear and their order
		// count.
		assertEquals("[\"iscsi\",\"fc\"]", array.get("protocols").toString());
		JsonNode pools = call("GET", "/datastore/poolsForDatastore/" + arrayId, null).get("returnObject");
		// Pools come back in the order A, then B.
		assertEquals("A", pools.get(0).get("name").asText());
		assertEquals("B", pools.get(1).get("name").asText());
	}

	@Test
	public void mountsAndUnmountsTheDatastoreOnAnotherHost() throws Exception {
		String id = sharedDatastore();
		// The first host this list offers for a mount of ds-shared is host-11.
		JsonNode candidates = call("GET", "/datastore/host-unmount-details/" + id, null).get("returnObject");
		assertEquals("host-11", candidates.get(0).get("hostID").asText());

		ObjectNode request = JSON.createObjectNode().put("datastoreID", id);
		request.withArray("hosts").add(candidates.get(0));
		VCenterModel.Task task = runTask("POST", "/datastore/mount", request);
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);
		assertEquals("[host-10, host-11]", mountedHosts(id).toString());

		// Unmounting the same host puts ds-shared back on host-10 alone, as the other tests
		// expect.
		task = runTask("POST", "/datastore/unmount", request);
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);
		assertEquals("[host-10]", mountedHosts(id).toString());
	}

	@Test
	public void refusesToUnmountADatastoreThatAVirtualMachineUses() throws Exception {
		String id = sharedDatastore();
		// A virtual machine on the datastore must make the unmount from host-10 fail and leave the
		// mount in place.
		STAND_INS.vcenter.placeVm("vm-21", "ds-shared");
		ObjectNode request = JSON.createObjectNode().put("datastoreID", id);
		request.withArray("hosts").add(host("host-10"));
		VCenterModel.Task task = runTask("POST", "/datastore/unmount", request);
		assertEquals(TaskInfoState.ERROR, task.state);
		assertEquals("[host-10]", mountedHosts(id).toString());
	}

	@Test
	public void failsTheUnmountOnAHostThatDoesNotSeeTheDatastore() throws Exception {
		// host-12 never mounts ds-shared, so unmounting it there fails the task.
		ObjectNode request = JSON.createObjectNode().put("datastoreID", sharedDatastore());
		request.withArray("hosts").add(host("host-12"));
		assertEquals(TaskInfoState.ERROR, runTask("POST", "/datastore/unmount", request).state);
	}

	@Test
	public void expandsTheDatastoreWithItsVolume() throws Exception {
		String id = sharedDatastore();
		JsonNode before = details(id);
		// The fields come from the details answer, so the request names the same array, volume and
		// NAA the datastore sits on.
		ObjectNode request = JSON.createObjectNode().put("datastoreId", id)
				.put("storageIdForVolume", before.get("storageIdForVolume").asText())
				.put("volumeName", before.get("volumeName").asText()).put("datastoreSizeToIncrease", 5)
				.put("datastoreSizeUnit", "GB").put("datastoreNAA", before.get("datastoreNAA").asText());
		VCenterModel.Task task = runTask("POST", "/datastore/expand", request);
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);
		// The volume grows by exactly the 5 GB asked, e.g. from 10 to 15, and vCenter's capacity
		// follows: 15 << 30 = 16106127360 bytes.
		assertEquals(Integer.parseInt(before.get("volumeSize").asText()) + 5,
				Integer.parseInt(details(id).get("volumeSize").asText()));
		assertEquals(STAND_INS.vcenter.datastoreByName("ds-shared").capacity,
				Long.parseLong(details(id).get("volumeSize").asText()) << 30);
	}

	@Test
	public void deletesADatastoreKeepingOrDeletingItsVolume() throws Exception {
		// The job creates this datastore over FC on host-12, apart from ds-shared, so deleting it
		// touches no shared state.
		runTask("POST", "/datastore", datastoreRequest("ds-keep", "FC", "A", "host-12"));
		// The last path segment decides the volume's fate: false keeps the array volume, true
		// deletes it as well.
		VCenterModel.Task task = runTask("DELETE",
				"/datastore/delete/" + STAND_INS.vcenter.datastoreByName("ds-keep").id + "/false", null);
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);
		assertNull(STAND_INS.vcenter.datastoreByName("ds-keep"));
		assertTrue(STAND_INS.array.volumeNames().contains("ds-keep"));

		runTask("POST", "/datastore", datastoreRequest("ds-drop", "FC", "A", "host-12"));
		task = runTask("DELETE", "/datastore/delete/" + STAND_INS.vcenter.datastoreByName("ds-drop").id + "/true", null);
		assertEquals(task.errorMessage(), TaskInfoState.SUCCESS, task.state);
		assertNull(STAND_INS.vcenter.datastoreByName("ds-drop"));
		assertFalse(STAND_INS.array.volumeNames().contains("ds-drop"));
	}
}
