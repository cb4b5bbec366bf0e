/*
 * Polls each storage array's controller for recent events and republishes them in vCenter, raising
 * a vCenter alarm for each event marked ERROR. run() first refreshes the vCenter connection
 * objects and reads the controller clock once into a static field. It then requests the events in
 * the ten minutes ending at that clock value and posts each one through postGeneralEvent. For
 * ERROR events it creates one alarm each through createEventAlarm, then posts a single trigger
 * event whose type id those alarms watch. After every pass, successful or failed, the stored clock
 * moves ten minutes forward, so consecutive passes request adjoining windows.
 */
package dorbevo.vmware;

import com.vmware.vim25.AlarmSetting;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.DuplicateNameFaultMsg;
import com.vmware.vim25.EventAlarmExpression;
import com.vmware.vim25.EventEventSeverity;
import com.vmware.vim25.EventEx;
import com.vmware.vim25.InvalidEventFaultMsg;
import com.vmware.vim25.InvalidNameFaultMsg;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.log4j.Logger;

import dorbevo.entity.StorageArray;
import dorbevo.model.Property;
import dorbevo.model.RootObject;
import dorbevo.model.RootResponse;
import dorbevo.model.request.RequestParameter;
import dorbevo.service.RestClientService;
import dorbevo.service.StorageArrayService;

/**
 * Each execution of run() is one polling pass over every storage array returned by the storage
 * array service.
 */
public class VMwareAlarmsAndEventService extends TimerTask {

    private static final Logger LOGGER =
            Logger.getLogger(VMwareAlarmsAndEventService.class.getSimpleName());

    private static final String ERROR_MSG =
            "ERROR ----> EventsAndAlarmsService Thread";
    /**
     * Set only at the start of run(); until then postGeneralEvent and createEventAlarm fail on
     * these null references.
     */
    private ServiceContent serviceContent = null;
    private VimPortType vimport = null;


    private String user = null;
    private StorageArrayService storageArrayService;
    private RestClientService restClientService;
    private String pluginName;
    /**
     * Static, so one clock value is shared by every instance and every array: it is read from the
     * first array's controller while null and afterwards only advanced in run()'s finally block.
     */
    private static Date date = null;

    public VMwareAlarmsAndEventService(StorageArrayService storageArrayService, RestClientService restClientService, String pluginName) throws Exception {

        this.restClientService = restClientService;
        this.storageArrayService = storageArrayService;
        this.pluginName = pluginName;

    }

    /**
     * This method creates a global event in vCenter.
     *
     * @param String eventID : event type id
     * @param String severity : INFO /ERROR /WARN
     * @param String eventMsg : string for message
     */
    public void postGeneralEvent(String eventID, String severity, String eventMsg) {
        EventEx event = null;
        try {
            event = new EventEx();
            event.setChainId(0);
            event.setKey(0);
            // The creation time is this host's local clock, not the controller clock used for the
            // event window.
            GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
            event.setCreatedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
            event.setFullFormattedMessage(eventMsg);
            event.setUserName(user);
            event.setMessage(eventMsg);
            event.setEventTypeId(eventID);
            event.setMessage(eventMsg);
            // Only "ERROR" in any letter case maps to ERROR; every other value, including "WARN"
            // or "INFORMATIONAL", is posted as INFO.
            event.setSeverity((severity.equalsIgnoreCase("ERROR")) ? EventEventSeverity.ERROR.value() : EventEventSeverity.INFO.value());
            // Faults are logged and swallowed, so one failed post does not stop run() from
            // handling the remaining events.
            vimport.postEvent(serviceContent.getEventManager(), event, null);
        } catch (DatatypeConfigurationException | InvalidEventFaultMsg | RuntimeFaultFaultMsg e) {
            LOGGER.error(ERROR_MSG, e);
        }


    }

    /**
     * This method creates a global alarm in vCenter.
     *
     * @param String eventID : event type id
     * @param String severity : INFO /ERROR /WARN
     * @param String eventMsg : string for message
     * @param String alarmID : message ID
     */
    public void createEventAlarm(String eventID, String severity, String eventMsg, String alarmID) {

        EventAlarmExpression alarmExpression = new EventAlarmExpression();
        // The alarm turns RED when an EventEx with this eventTypeId is posted on an object of the
        // root folder's type; run() relies on this by posting that id after creating its alarms.
        alarmExpression.setEventType("EventEx");
        alarmExpression.setEventTypeId(eventID);
        alarmExpression.setObjectType(serviceContent.getRootFolder().getType());
        alarmExpression.setStatus(ManagedEntityStatus.RED);

        AlarmSpec alarmSpec = new AlarmSpec();
        alarmSpec.setDescription(eventMsg);
        alarmSpec.setEnabled(true);
        alarmSpec.setExpression(alarmExpression);
        // Creating an alarm whose name already exists raises DuplicateNameFaultMsg, which is only
        // logged below.
        alarmSpec.setName(pluginName + " Alarm:" + alarmID);


        //Adding alarm settings
        AlarmSetting alarmSetting = new AlarmSetting();
        alarmSetting.setReportingFrequency(0);
        alarmSetting.setToleranceRange(0);
        alarmSpec.setSetting(alarmSetting);
        try {
            vimport.createAlarm(serviceContent.getAlarmManager(), serviceContent.getRootFolder(), alarmSpec);
        } catch (DuplicateNameFaultMsg | InvalidNameFaultMsg | RuntimeFaultFaultMsg e) {
            LOGGER.error(ERROR_MSG, e);
        }
    }


    @Override
    public void run() {
        try {

            VMwareServiceContent vCenterService = VMwareServiceContent.getInstance();
            this.serviceContent = vCenterService.getServiceContent();
            this.vimport = vCenterService.getVimPort();
            this.user = AppContext.getVCenterUsername();
            List<RootObject> alarmList = new ArrayList<RootObject>();
            LOGGER.info("================================================================================================================================");
            LOGGER.info("START ----> EventsAndAlarmsService Thread");
            LOGGER.info(Thread.currentThread().getName() + " is started");
            LOGGER.info("================================================================================================================================");

            List<StorageArray> storageArrays = storageArrayService.getAll();
            for (StorageArray storageArray : storageArrays) {
                // Cleared for each array so ERROR events of one array are not alarmed again for
                // the next.
                alarmList.clear();
                if (date == null) {
                    String datetime = "";
                    List<RequestParameter> parametersDate = new ArrayList<>();
                    RequestParameter parameterDate = new RequestParameter();
                    parameterDate.setName("show");
                    parameterDate.setValue("controller-date");
                    parametersDate.add(parameterDate);

                    RootResponse responseDate = restClientService.sendRequest(storageArray.getControllerIPA(), String.class, RootResponse.class, parametersDate);
                    for (RootObject ro : responseDate.getRootObjects()) {

                        if (ro.getBasetype().equalsIgnoreCase("time-settings-table")) {
                            for (Property p : ro.getProperties()) {
                                if (p.getName().equalsIgnoreCase("date-time")) {
                                    // Keeps the first date-time property found in a
                                    // time-settings-table object.
                                    datetime = p.getContent();
                                    break;
                                }
                            }
                        }
                    }
                    Calendar.getInstance(Locale.ENGLISH);
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    // If no date-time property was found, datetime is still empty, so parse throws
                    // ParseException. The catch below logs it and date stays null, so the next
                    // pass asks the controller again.
                    date = df.parse(datetime);
                }


                List<RequestParameter> parameters = new ArrayList<RequestParameter>();
                RequestParameter parameter = new RequestParameter();
                parameter.setName("show");
                parameter.setValue("events");
                parameters.add(parameter);
                // A new object is needed because the list holds the reference; reusing the old one
                // would overwrite the "show" entry.
                parameter = new RequestParameter();

                Calendar now = Calendar.getInstance();
                now.setTime(date);
                // Example: with date at 14:30:00, "from" is 14:20:00 and, after adding the ten
                // minutes back, "to" is 14:30:00.
                now.add(Calendar.MINUTE, -10);


                String timestamp = getTimestamp(now);
                parameter.setName("from");
                parameter.setValue(timestamp);
                parameters.add(parameter);
                parameter = new RequestParameter();
                now.add(Calendar.MINUTE, 10);
                timestamp = getTimestamp(now);
                parameter.setName("to");
                parameter.setValue(timestamp);
                parameters.add(parameter);

                RootResponse response = restClientService.sendRequest(storageArray.getControllerIPA(), String.class, RootResponse.class, parameters);

                for (RootObject ro : response.getRootObjects()) {
                    if (ro.getBasetype().equalsIgnoreCase("events")) {
                        String severity = "";
                        String message = "";
                        String eventID = "";
                        for (Property p : ro.getProperties()) {
                            // Severity is matched by property name, Event ID and Message by
                            // display name; any missing one stays an empty string.
                            if (p.getName().equalsIgnoreCase("Severity")) {
                                severity = p.getContent();
                            }
                            if (p.getDisplayName().equalsIgnoreCase("Event ID")) {
                                eventID = p.getContent();
                            }
                            if (p.getDisplayName().equalsIgnoreCase("Message")) {
                                message = p.getContent();
                            }
                        }
                        // The posted event type id joins the plugin name, the event id and the
                        // message text.
                        postGeneralEvent(pluginName + " Event:" + eventID + " " + message, severity, message);
                        if (severity.equalsIgnoreCase("ERROR")) {
                            alarmList.add(ro);
                        }
                    }
                }

                // Contains the current local time, so each pass uses a new event type id and its
                // alarms match only the trigger event posted below.
                String alarmEventId = "Post Alarms for " + pluginName + " " + new Date().toString();
                if (!alarmList.isEmpty()) {
                    for (RootObject ro : alarmList) {
                        String severity = "";
                        String message = "";
                        String eventID = "";
                        for (Property p : ro.getProperties()) {
                            if (p.getName().equalsIgnoreCase("Severity")) {
                                severity = p.getContent();
                            }
                            if (p.getDisplayName().equalsIgnoreCase("Event ID")) {
                                eventID = p.getContent();
                            }
                            if (p.getDisplayName().equalsIgnoreCase("Message")) {
                                message = p.getContent();
                            }
                        }
                        // The event id fills both the id and the source slot of the alarm
                        // description.
                        createEventAlarm(alarmEventId, severity, getFormattedAlertDescription(eventID, severity, message, eventID), eventID);
                    }
                    // "INFORMATIONAL" is posted as INFO; this post is the event that fires the
                    // alarms just created.
                    postGeneralEvent(alarmEventId, "INFORMATIONAL", alarmEventId);
                }
            }
        } catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch to be
            // logged here.
            LOGGER.error(ERROR_MSG, e);
        } catch (Exception e) {
            LOGGER.error(ERROR_MSG, e);
        } finally {
            // Runs even after a failure, so a window whose request failed is not requested again;
            // if date was never read it stays null.
            if (date != null) {
                Calendar now = Calendar.getInstance();
                now.setTime(date);
                now.add(Calendar.MINUTE, 10);
                date = now.getTime();
            }
            LOGGER.info("================================================================================================================================");
            LOGGER.info("STOP ----> EventsAndAlarmsService Thread");
            LOGGER.info(Thread.currentThread().getName() + " is stopped");
            LOGGER.info("================================================================================================================================");
        }
    }

    private String getFormattedAlertDescription(String storageController, String severity, String message, String eventId) {
        StringBuffer desc = new StringBuffer();
        // Messages of up to 255 characters are used as the description unchanged; longer ones are
        // replaced by a summary and logged in full at debug level.
        if (message.length() <= 255) {
            desc.append(message);
        } else {
            desc.append("Alert for: ").append(pluginName).append("\n ID: ").append(eventId).append("\n Source: ").append(storageController).append("\n Severity: ").append(severity).append("\n Timestamp: ").append(new Date());
            LOGGER.debug("Posting alarm description: \n"
                    + desc + "\n"
                    + " Message: " + message);

            desc.append("\n Please refer to plugin log for more details.");
            // When the summary with source, severity and timestamp still exceeds 255 characters,
            // it is replaced by a shorter one holding only the plugin name and event id.
            if (desc.length() > 255) {
                desc.setLength(0);
                desc.append("Alert for: ").append(pluginName).append("\n ID: ").append(eventId).append("\n Please refer to plugin log for more details.");
            }
        }
        return desc.toString();
    }

    private String getTimestamp(Calendar now) {
        String per2d = "%02d";
        // Builds a twelve-digit MMddyyHHmmss string with each part zero-padded. One is added to
        // the month because Calendar months start at 0, and the year is cut to two digits with %
        // 100; a time of 09:05:03 ends the string with "090503".
        return String.format(per2d, now.get(Calendar.MONTH) + 1) +
                String.format(per2d, now.get(Calendar.DAY_OF_MONTH)) +
                String.format(per2d, now.get(Calendar.YEAR) % 100) +
                String.format(per2d, now.get(Calendar.HOUR_OF_DAY)) +
                String.format(per2d, now.get(Calendar.MINUTE)) +
                String.format(per2d, now.get(Calendar.SECOND));
    }
}
