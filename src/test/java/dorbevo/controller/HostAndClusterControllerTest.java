/*
 * Checks host and cluster lookups answered from the vCenter model in STAND_INS.vcenter: the hosts
 * of a cluster with their version and iSCSI and FC adapter identifiers, a standalone host, and
 * whether a host is connected.
 */
package dorbevo.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import dorbevo.StandInTest;

public class HostAndClusterControllerTest extends StandInTest {

	@Test
	public void listsTheHostsOfAClusterWithTheirAdapters() throws Exception {
		JsonNode hosts = call("GET", "/cluster-details/domain-c7", null).get("returnObject");
		// Cluster domain-c7 holds two hosts, with host-10 listed first.
		assertEquals(2, hosts.size());
		assertEquals("Cluster-01", hosts.get(0).get("clusterName").asText());
		assertEquals("host-10", hosts.get(0).get("hostID").asText());
		assertEquals("esx-01.lab", hosts.get(0).get("ipAddress").asText());
		assertEquals("6.7", hosts.get(0).get("hostVersion").asText());
		assertEquals("[\"iqn.1998-01.com.vmware:esx-01-5c1d2e3f\"]", hosts.get(0).get("hostISCSIAdapterIQNs").toString());
		assertEquals("[\"2100001B32A10001\"]", hosts.get(0).get("hostFCAdapterWWNs").toString());
	}

	@Test
	public void showsAStandaloneHost() throws Exception {
		JsonNode host = call("GET", "/host-details/host-12", null).get("returnObject").get(0);
		assertEquals("esx-03.lab", host.get("ipAddress").asText());
		// A host outside any cluster has an empty clusterName.
		assertEquals("", host.get("clusterName").asText());
		assertEquals("[\"5001438012340003\"]", host.get("hostFCAdapterWWNs").toString());
		// An unknown host yields an empty list rather than an error status.
		assertEquals(0, call("GET", "/host-details/host-99", null).get("returnObject").size());
	}

	@Test
	public void tellsWhetherAHostIsConnected() throws Exception {
		assertEquals("SUCCESS", call("GET", "/host-connection/host-11", null).get("status").asText());
		try {
			// The connection state lives in the shared vCenter model, so the finally block
			// reconnects the host for later tests.
			STAND_INS.vcenter.setHostConnection("host-11", "DISCONNECTED");
			assertEquals("FAIL", call("GET", "/host-connection/host-11", null).get("status").asText());
		} finally {
			STAND_INS.vcenter.setHostConnection("host-11", "CONNECTED");
		}
	}
}
