/*
 * Checks one pass of VMwareAlarmsAndEventService against the array and vCenter models held by
 * STAND_INS. After discovery, an ERROR event and an INFORMATIONAL event are added to the array,
 * and the service is run once. vCenter must then hold both events, with severities error and info.
 * Exactly one alarm must match the error message, its trigger must point at a posted event, and
 * its status must be RED.
 */
package dorbevo.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import com.vmware.vim25.EventEx;

import dorbevo.StandInTest;
import dorbevo.service.RestClientService;
import dorbevo.service.StorageArrayService;
import standin.vcenter.VCenterModel;

public class VMwareAlarmsAndEventServiceTest extends StandInTest {

	@Autowired
	private StorageArrayService storageArrayService;

	@Autowired
	private RestClientService restClientService;

	@Value("${plugin.extension.label}")
	private String pluginName;

	@Test
	public void postsTheArrayEventsAndRaisesAnAlarmForAnError() throws Exception {
		discoverArray();
		STAND_INS.array.addEvent("ERROR", "Controller A lost its path to disk 0.2.");
		STAND_INS.array.addEvent("INFORMATIONAL", "Volume scrub finished.");

		// As DiscoveryController schedules it.
		new VMwareAlarmsAndEventService(storageArrayService, restClientService, pluginName).run();

		List<EventEx> events = STAND_INS.vcenter.events();
		EventEx error = events.stream().filter(e -> e.getMessage().equals("Controller A lost its path to disk 0.2."))
				.findFirst().get();
		assertEquals("error", error.getSeverity());
		// The event type id must start with the label from plugin.extension.label followed by "
		// Event:".
		assertTrue(error.getEventTypeId().startsWith(pluginName + " Event:"));
		assertEquals("info", events.stream().filter(e -> e.getMessage().equals("Volume scrub finished.")).findFirst()
				.get().getSeverity());

		// Alarms are picked by a description equal to the error message, so other alarms vCenter
		// holds do not affect the count.
		List<VCenterModel.Alarm> alarms = STAND_INS.vcenter.alarms().stream()
				.filter(alarm -> alarm.spec.getDescription().equals("Controller A lost its path to disk 0.2."))
				.collect(Collectors.toList());
		assertEquals(1, alarms.size());
		// The alarm's EventAlarmExpression names the event type that fires it, and the next
		// assertion requires one posted event to carry that same id.
		String trigger = ((com.vmware.vim25.EventAlarmExpression) alarms.get(0).spec.getExpression()).getEventTypeId();
		assertTrue(events.stream().anyMatch(e -> e.getEventTypeId().equals(trigger)));
		assertEquals("RED", alarms.get(0).status.name());
	}
}
