/*
 * Drives the discovery endpoints against the array in STAND_INS.array and the arrays repository:
 * discovering and listing an array, reading its pools, FRUs, disks and volumes, creating,
 * expanding and deleting volumes, changing its stored password and removing it. Most tests get the
 * array through discoverArray and address it by its repository id in the path. forgetArrays
 * empties the repository before every test. Tests that change the array's password or a stored
 * record undo that in a finally block, because that state lasts beyond a single test.
 */
package dorbevo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.beans.factory.annotation.Autowired;

import dorbevo.StandInTest;
import dorbevo.entity.StorageArray;
import dorbevo.service.LoginService;
import dorbevo.util.AesUtil;

public class DiscoveryControllerTest extends StandInTest {

	@Autowired
	private LoginService loginService;

	@Before
	public void forgetArrays() {
		// Discovery refuses an address already in the repository, so every test must start from an
		// empty one.
		arrays.deleteAll();
	}

	@Test
	public void discoversAnArrayAndListsItsDetails() throws Exception {
		JsonNode discovered = call("POST", "/discovery", credentials("manage", "!manage"));
		assertEquals("discovery.successful", discovered.get("returnMessage").asText());
		StorageArray array = arrays.findByStorageArrayIP(standInAddress());
		assertEquals("StandIn-Array-1", array.getSystemName());

		// The first entry is the only array, since the repository was emptied before the test.
		JsonNode listed = call("GET", "/discovery", null).get("returnObject").get(0);
		assertEquals(array.getId().longValue(), listed.get("id").asLong());
		// controllerIP lists both controllers, each address prefixed by its controller letter A or
		// B.
		assertEquals("[\"A-" + standInAddress() + "\",\"B-" + standInAddress() + "\"]",
				listed.get("controllerIP").toString());
		assertEquals("OK", listed.get("health").asText());
		assertEquals("A-SI400R012 B-SI400R012", listed.get("hardwareVersion").asText());
		assertEquals("6144 GB", listed.get("totalCapacity").asText());
		assertEquals("manage", call("GET", "/discovery/" + array.getId(), null).get("returnObject")
				.get("username").asText());
	}

	@Test
	public void reportsTheTotalCapacityOfAFullArray() throws Exception {
		long id = discoverArray().getId();
		try {
			for (JsonNode pool : call("GET", "/discovery/pool-details/" + id, null).get("returnObject")) {
				// A free capacity such as "1,5 GB" becomes "1,5" after the split on the space and
				// "1.5" after the comma swap, so parseDouble accepts it whichever decimal
				// separator the reply used.
				String free = pool.get("freeCapacity").asText().split(" ")[0].replace(',', '.');
				// One volume per pool, each sized to that pool's whole free space, leaves the
				// array with no free capacity while its total stays unchanged.
				call("POST", "/discovery/create-volume/" + id, JSON.createObjectNode().put("volumeName", "t fill "
						+ pool.get("name").asText()).put("pool", pool.get("name").asText())
						.put("volumeSize", Double.parseDouble(free)).put("volumeUnit", "GB"));
			}
			JsonNode listed = call("GET", "/discovery", null).get("returnObject").get(0);
			assertEquals("0 GB", listed.get("freeCapacity").asText());
			assertEquals("6144 GB", listed.get("totalCapacity").asText());
		} finally {
			// The fill volumes are removed even when an assertion fails, so later tests get the
			// array's free space back.
			call("DELETE", "/discovery/delete-volume/" + id + "?volumeList=t%20fill%20A,t%20fill%20B", null);
		}
	}

	@Test
	public void reportsAnArrayThatCannotBeReached() throws Exception {
		StorageArray array = discoverArray();
		try {
			// The array leaves the network after discovery, its session still held.
			array.setControllerIPA("127.0.0.1:1");
			// The saved record makes later requests use the changed controller address.
			arrays.save(array);
			// Copying the session to the new address means the failure comes from the unreachable
			// controller, not from a missing login.
			loginService.getSessions().put("127.0.0.1:1", loginService.getSessions().get(standInAddress()));
			// Pool details fall back to an empty list, while all-volumes reports FAIL: the two
			// endpoints answer an unreachable array differently.
			assertEquals("[]", call("GET", "/discovery/pool-details/" + array.getId(), null).get("returnObject").toString());
			assertEquals("FAIL", call("GET", "/discovery/all-volumes/" + array.getId(), null).get("status").asText());
		} finally {
			// The record now points at an unreachable address, so it must not carry over into
			// another test.
			arrays.deleteAll();
		}
	}

	@Test
	public void refusesAWrongPasswordAndASecondDiscovery() throws Exception {
		// A refused login leaves no record in the repository.
		assertEquals("login.fail", call("POST", "/discovery", credentials("manage", "wrong")).get("returnMessage").asText());
		assertNull(arrays.findByStorageArrayIP(standInAddress()));

		discoverArray();
		JsonNode again = call("POST", "/discovery", credentials("manage", "!manage"));
		assertEquals("FAIL", again.get("status").asText());
		assertEquals("storage.already.discovered", again.get("returnMessage").asText());
		// The refused second discovery adds no record, so the count stays at 1.
		assertEquals(1, arrays.count());
	}

	@Test
	public void takesANewPasswordOnlyWhenTheArrayAcceptsItAndRemovesTheArray() throws Exception {
		StorageArray array = discoverArray();
		ObjectNode update = credentials("manage", "!manage");
		update.put("id", array.getId());
		// Resubmitting the password that is already stored is rejected as same.password.entered.
		assertEquals("same.password.entered", call("PUT", "/discovery", update).get("returnMessage").asText());

		try {
			// Changing the password on the array itself makes the stored one stale, so the same
			// update is now answered incorrect.password.
			STAND_INS.array.setPassword("manage", "N3w!pass");
			assertEquals("incorrect.password", call("PUT", "/discovery", update).get("returnMessage").asText());
			// The new password is sent AES-encrypted, and the record keeps it encrypted, as the
			// decrypt check below shows.
			update.put("password", AesUtil.encrypt("N3w!pass"));
			assertEquals("array.updated", call("PUT", "/discovery", update).get("returnMessage").asText());
			assertEquals("N3w!pass", AesUtil.decrypt(arrays.findOne(array.getId()).getPassword()));
		} finally {
			// The array's password is put back even on failure, since later tests log in with it.
			STAND_INS.array.setPassword("manage", "!manage");
		}

		// Removal deletes the record, so the repository count drops to 0.
		assertEquals("array.removed", call("DELETE", "/discovery/" + array.getId(), null).get("returnMessage").asText());
		assertEquals(0, arrays.count());
	}

	@Test
	public void readsPoolsFrusDisksAndVolumes() throws Exception {
		long id = discoverArray().getId();
		JsonNode pools = call("GET", "/discovery/pool-details/" + id, null).get("returnObject");
		assertEquals("A", pools.get(0).get("name").asText());
		assertEquals("4096 GB", pools.get(0).get("totalSize").asText());
		assertEquals("RAID1, RAID5", pools.get(1).get("raidTypes").asText());
		assertEquals(4, call("GET", "/discovery/fru-details/" + id, null).get("returnObject").size());
		JsonNode disk = call("GET", "/discovery/disk-details/" + id, null).get("returnObject").get(0);
		assertEquals("0.0", disk.get("location").asText());
		assertEquals("OK", disk.get("health").asText());

		String volumes = call("GET", "/discovery/volume-details/" + id, null).get("returnObject").toString();
		assertTrue(volumes, volumes.contains("Vol0001"));
		String all = call("GET", "/discovery/all-volumes/" + id, null).get("returnObject").toString();
		// all-volumes also lists snapshot volumes, such as Vol0001-snap1.
		assertTrue(all, all.contains("Vol0001-snap1"));
	}

	@Test
	public void createsExpandsAndDeletesAVolume() throws Exception {
		long id = discoverArray().getId();
		ObjectNode volume = JSON.createObjectNode().put("volumeName", "t vol 1").put("pool", "A")
				.put("volumeSize", 10).put("volumeUnit", "GB");
		JsonNode created = call("POST", "/discovery/create-volume/" + id, volume);
		assertEquals(created.toString(), "SUCCESS", created.get("status").asText());
		assertTrue(STAND_INS.array.volumeNames().contains("t vol 1"));
		// Creating the same name a second time is refused with volume.name.already.exists.
		assertEquals("volume.name.already.exists",
				call("POST", "/discovery/create-volume/" + id, volume).get("returnMessage").asText());

		// Expanding by 5 GB takes the 10 GB volume to 15 GB, the size searched for in the volume
		// details below.
		JsonNode expand = JSON.createObjectNode().put("storageId", id).put("volumeSizeToIncrease", 5)
				.put("volumeSizeUnit", "GB");
		// The volume name goes in the path, its spaces encoded as %20.
		assertEquals("SUCCESS", call("POST", "/discovery/expand-volume/t%20vol%201", expand).get("status").asText());
		String volumes = call("GET", "/discovery/volume-details/" + id, null).get("returnObject").toString();
		assertTrue(volumes, volumes.contains("15 GB"));

		JsonNode deleted = call("DELETE", "/discovery/delete-volume/" + id + "?volumeList=t%20vol%201", null);
		assertEquals(deleted.toString(), "SUCCESS", deleted.get("status").asText());
		assertTrue(!STAND_INS.array.volumeNames().contains("t vol 1"));
	}

	@Test
	public void rejectsBadVolumeRequestsAndReportsArrayErrors() throws Exception {
		long id = discoverArray().getId();
		ObjectNode volume = JSON.createObjectNode().put("volumeName", "t:vol").put("pool", "A").put("volumeSize", 10)
				.put("volumeUnit", "GB");
		// A colon is not accepted in a volume name.
		assertEquals("volume.name.characters",
				call("POST", "/discovery/create-volume/" + id, volume).get("returnMessage").asText());
		volume.put("volumeName", "t-vol").put("volumeSize", 0);
		assertEquals("volume.size.invalid",
				call("POST", "/discovery/create-volume/" + id, volume).get("returnMessage").asText());
		// Too large for the pool: the array's error comes back with its return code.
		volume.put("volumeSize", 100).put("volumeUnit", "TB");
		JsonNode tooLarge = call("POST", "/discovery/create-volume/" + id, volume);
		assertEquals("FAIL", tooLarge.get("status").asText());
		// The array's error text is passed through, starting with its return code in brackets.
		assertTrue(tooLarge.toString(), tooLarge.get("returnMessage").asText().startsWith("ERROR: [5]"));

		// t-vol now exists, so the delete below has one name that is found and one that is
		// missing.
		call("POST", "/discovery/create-volume/" + id, volume.put("volumeSize", 2).put("volumeUnit", "GB"));
		JsonNode deleted = call("DELETE", "/discovery/delete-volume/" + id + "?volumeList=t-vol,missing", null);
		// A partial delete still removes the names it finds and names the missing ones in its
		// message.
		assertEquals("missing volume(s) was not found. Rest deleted successfully", deleted.get("returnMessage").asText());
		assertTrue(!STAND_INS.array.volumeNames().contains("t-vol"));
	}

	@Test
	public void logsInAgainWhenTheArrayForgotTheSession() throws Exception {
		long id = discoverArray().getId();
		// Overwriting the stored session with a token the array does not know forces the next
		// request to log in again.
		loginService.getSessions().put(standInAddress(), "forgotten");
		assertEquals(4, call("GET", "/discovery/fru-details/" + id, null).get("returnObject").size());
		// The map now holds the fresh session from that login.
		assertNotEquals("forgotten", loginService.getSessions().get(standInAddress()));
	}
}
