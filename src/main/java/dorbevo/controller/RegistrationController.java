/*
 * Exposes HTTP endpoints that log in to a vCenter Server over the vim25 SOAP API and then
 * register, update, unregister or look up this plugin's extension by its configured key. Each
 * endpoint builds a new VimService port, points it at the vCenter SDK URL, fetches the
 * ServiceContent and logs in. It stores the port, content and session in instance fields that
 * later helpers read, so a login must come before createExtension, postGeneralEvent or any
 * extension lookup. Every endpoint that logs in is synchronized, so calls on one controller
 * instance run one at a time. Service restarts go through VCenterApiService and are judged from
 * the JSON status it returns.
 */
package dorbevo.controller;

import com.vmware.vim25.Description;
import com.vmware.vim25.EventEventSeverity;
import com.vmware.vim25.EventEx;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionEventTypeInfo;
import com.vmware.vim25.ExtensionPrivilegeInfo;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.ExtensionTaskTypeInfo;
import com.vmware.vim25.InvalidEventFaultMsg;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.BindingProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import dorbevo.util.AesUtil;
import dorbevo.util.VCenterServerUtilities;
import dorbevo.vmware.AppContext;
import dorbevo.vmware.VMwareStorageUserPrivilegesService;
import dorbevo.vmware.exception.AuthorizationRoleException;
import dorbevo.vmware.service.VCenterApiService;

/**
 * Registers the plugin to the vCenter Server.
 *
 */
@RestController
@RequestMapping("/pluginregistration")
public class RegistrationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationController.class);

    /**
     * SLF4J patterns shared by the entry and exit logs. FORMAT takes the method name,
     * ERROR_MESSAGE and the exception message, in that order.
     */
    private static final String METHOD_START = "{} START";
    private static final String METHOD_END = "{} END";
    private static final String FORMAT = "{} {} {}";
    /**
     * Request parameter and header names. CREDENTIALS names the password, which
     * loginTovCenterServer and isPluginAlreadyRegistered read as a parameter, while updatePlugin,
     * getRegisterPluginVersion, restartVsphereService and unRegisterPlugin read it as a header.
     */
    private static final String USERNAME = "username";
    private static final String VCENTER_IP = "vcenterIP";
    private static final String CREDENTIALS = "password";
    private static final String HTTPS = "https://";
    private static final String ERROR_MESSAGE = "Error Message :";
    /**
     * Key under which the service status JSON holds the object with state and health, read by
     * isStateOfServiceStopped and isStateOfServiceStartedAndHealthy.
     */
    private static final String VALUE = "value";
    /**
     * Appended after "Response:Error: " by loginTovCenter for faults that are not recognised as an
     * unreachable host.
     */
    private static final String VCENTER_CONNECT_ISSUE = "There was some issue while connecting to the vCenter server. "
            + "Please check the logs for more details.";
    private static final String DECRYPTION_ERROR = "Error while decrypting the password";

    /**
     * Set by registerPlugin and updatePlugin. createExtension builds the server entry URL from it,
     * and restartService sends its service calls to this address rather than to its own argument.
     */
    private String vcenterIP;

    /**
     * Static, so the values are shared by every instance. registerPlugin and updatePlugin store
     * the last username and the password used for login here, decrypted where decryption
     * succeeded.
     */
    private static String vcenterUsername;
    private static String vcenterPassword;
    /**
     * Bundle URL built by createZipPathURL from the plugin server address and port;
     * createExtension places it in the client entry.
     */
    private String zipPathURL;
    /**
     * Refilled by each login from retrieveServiceContent. The session, extension, event, view and
     * property collector references it holds are only valid with the port that fetched them.
     */
    private ServiceContent serviceContent = null;

    /**
     * Injected lazily, so the bean is looked up on first use. It is used here only to stop, start
     * and query vCenter services and to delete a folder.
     */
    @Autowired
    @Lazy
    VCenterApiService vCenterApiService;

    /**
     * Plugin identity from application properties. pluginKey is the key used in every find,
     * register, update and unregister call, and label and summary become the extension
     * description.
     */
    @Value("${plugin.company}")
    private String company;

    @Value("${plugin.version}")
    private String version;

    @Value("${plugin.key}")
    private String pluginKey;

    @Value("${plugin.extension.summary}")
    private String pluginSummary;

    @Value("${plugin.extension.label}")
    private String pluginLabel;

    /**
     * Extension type sent by createExtension. Only setType assigns it in this class, so it is null
     * until that setter is called.
     */
    private String type;

    /**
     * Thumbprint from the register or update request, copied into the extension's server entry.
     */
    private String serverThumbPrint;

    /**
     * Replaced with a new port on every login. The endpoint address and the session cookie live in
     * this port's request context, so each vim25 call after a login must use the same port.
     */
    private VimPortType vimport = null;
    private VimService vimservice = null;
    /**
     * Reused across logins. Its type and value are set to ServiceInstance before each
     * retrieveServiceContent, which needs that managed object reference.
     */
    private ManagedObjectReference serviceInstance = new ManagedObjectReference();
    private final String SERVICE_INSTANCE_NAME = "ServiceInstance";

    /**
     * UserSession returned by the last successful login. It is stored here and read only through
     * getSession.
     */
    UserSession session = null;

    public String getVcenterIP() {
        return vcenterIP;
    }

    public void setVcenterIP(String vcenterIP) {
        this.vcenterIP = vcenterIP;
    }

    /**
     * Static accessors give any caller the username and password last stored by registerPlugin or
     * updatePlugin, without needing an instance.
     */
    public static String getVcenterUsername() {
        return vcenterUsername;
    }

    public static void setVcenterUsername(String vcenterUsername) {
        RegistrationController.vcenterUsername = vcenterUsername;
    }

    public static String getVcenterPassword() {
        return vcenterPassword;
    }

    public static void setVcenterPassword(String vcenterPassword) {
        RegistrationController.vcenterPassword = vcenterPassword;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public void setServiceContent(ServiceContent serviceContent) {
        this.serviceContent = serviceContent;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServerThumbPrint() {
        return serverThumbPrint;
    }

    public void setServerThumbPrint(String serverThumbPrint) {
        this.serverThumbPrint = serverThumbPrint;
    }

    public VimPortType getVimport() {
        return vimport;
    }

    public void setVimport(VimPortType vimport) {
        this.vimport = vimport;
    }

    public VimService getVimservice() {
        return vimservice;
    }

    public void setVimservice(VimService vimservice) {
        this.vimservice = vimservice;
    }

    public ManagedObjectReference getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ManagedObjectReference serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public String getServiceInstanceName() {
        return SERVICE_INSTANCE_NAME;
    }

    public UserSession getSession() {
        return session;
    }

    public void setSession(UserSession session) {
        this.session = session;
    }

    public String getZipPathURL() {
        return zipPathURL;
    }

    public void setZipPathURL(String zipPathURL) {
        this.zipPathURL = zipPathURL;
    }

    /**
     * Registers the plugin on vCenter.
     *
     * @param vcenterIP Holds the vCenter IP.
     * @param username Holds vCenter login username.
     * @param password Holds vCenter login password.
     * @param serverThumbPrint Holds vCenter thumb print.
     * @param ipAddress Holds the Server IP.
     * @param portNumber Holds the Server port number.
     * @return Returns "Response:Success" if registration successful otherwise "Response:Error".
     */
    @RequestMapping("/registerPlugin")
    @ResponseBody
    synchronized String registerPlugin(@RequestParam("vcenterIP") String vcenterIP,
            @RequestParam("username") String username,
            @RequestParam("password") String password,
            @RequestParam("serverThumbprint") String serverThumbPrint,
            @RequestParam("ipAddress") String ipAddress,
            @RequestParam("portNumber") String portNumber) {

        String methodName = "registerPlugin";
        LOGGER.info(METHOD_START, methodName);
        String response = null;

        LOGGER.debug("{} -> vCenterIP : {} UserName : {} Company : {} Version : {}",
                methodName, vcenterIP, username, this.company, this.version);

        this.zipPathURL = createZipPathURL(ipAddress, portNumber);
        setVcenterIP(vcenterIP);
        setVcenterUsername(username);
        String decryptedPass = "";
        // The password may arrive encrypted or plain. If decryption throws, decryptedPass stays
        // empty and the raw value is used as sent; any non-empty decryption result replaces it.
        try {
            decryptedPass = AesUtil.decrypt(password);
        } catch (Exception ex) {
            LOGGER.error(DECRYPTION_ERROR);
        }
        if (decryptedPass.length() == 0) {
            setVcenterPassword(password);
        } else {
            setVcenterPassword(decryptedPass);
        }

        setZipPathURL(this.zipPathURL);
        setServerThumbPrint(serverThumbPrint);

        // A new VimService and port for each call, so no port or session from an earlier endpoint
        // is reused.
        vimservice = new VimService();
        serviceInstance.setType(SERVICE_INSTANCE_NAME);
        serviceInstance.setValue(SERVICE_INSTANCE_NAME);
        vimport = vimservice.getVimPort();

        try {
            Map<String, Object> ctxt = ((BindingProvider) vimport).getRequestContext();
            String urlString = getVCenerURL(vcenterIP);
            ctxt.put("javax.xml.ws.service.endpoint.address", urlString);
            ctxt.put("javax.xml.ws.session.maintain", true);

            // retrieveServiceContent has to come first, because login needs the session manager
            // reference it returns.
            setServiceContent(vimport.retrieveServiceContent(serviceInstance));
            // Login uses the stored password, which is the decrypted value or, failing that, the
            // raw request value.
            session = vimport.login(serviceContent.getSessionManager(), username, getVcenterPassword(), null);
        } catch (InvalidLocaleFaultMsg | InvalidLoginFaultMsg | RuntimeFaultFaultMsg e) {
            LOGGER.error(String.format("%s %s %s", methodName, ERROR_MESSAGE, e.getMessage()));
            response = "Response:Error: Plugin registration failed. Please check the logs for more details";
            return response;
        }

        ManagedObjectReference extensionManager = serviceContent.getExtensionManager();

        // Supplies the storage privileges, their localized resources and the custom role, using
        // the same content and the same logged-in port.
        VMwareStorageUserPrivilegesService storageUserPrivileges =
                new VMwareStorageUserPrivilegesService(serviceContent, vimport);

        try {
            // findExtension returns null when no extension is registered under pluginKey. Only
            // that null case registers; an existing extension is refused as already registered.
            Extension extension = vimport.findExtension(extensionManager, this.pluginKey);
            if (extensionManager != null) {
                LOGGER.debug("{} ExtenstionManager is not null. Check Plugin Already Registered or NOT...", methodName);
                if (extension == null) {
                    LOGGER.debug("{} Plugin is not Registered. Register Plugin", methodName);
                    // The build order matters. createExtension sets identity and endpoints,
                    // createExtensionTasks adds the task, event and resource lists, and then the
                    // privilege service's resources and privileges are appended, all before the
                    // single registerExtension call.
                    extension = createExtension(getZipPathURL());
                    createExtensionTasks(extension);
                    // Called ahead of getResourceList and getStoragePrivileges, the same order
                    // updatePlugin keeps.
                    storageUserPrivileges.addPropertyFilesInList();

                    List<ExtensionResourceInfo> resourceList = storageUserPrivileges.getResourceList();
                    extension.getResourceList().addAll(resourceList);

                    List<ExtensionPrivilegeInfo> privilegeList = storageUserPrivileges.getStoragePrivileges();
                    extension.getPrivilegeList().addAll(privilegeList);
                    vimport.registerExtension(extensionManager, extension);
                    // Role creation runs after registerExtension. An AuthorizationRoleException is
                    // only logged, and the response still reports success.
                    try {
                        storageUserPrivileges.addCustomRole();
                    } catch (AuthorizationRoleException e) {
                        LOGGER.error(String.format("%s Adding Storage Custom Roles failed."
                                + "Please to add roles manually.", methodName));
                    }
                    LOGGER.debug("{} Registration DONE.", methodName);

                    // Saves the vCenter address, username, password, port and plugin version to
                    // the local vCenterServerProperties properties file.
                    VCenterServerUtilities utility = new VCenterServerUtilities();
                    LOGGER.debug("{} Updating vCenterServerProperties.properties file.", methodName);
                    utility.updatevCenterServerPropertiesFile(vcenterIP, username, getVcenterPassword(),
                            portNumber, this.version);
                    LOGGER.debug("{} vCenterServerProperties.properties file updated successfully.", methodName);
                    response = "Response:Success: Plugin registration successful.";

                    //generating General Event for plugin registration
                    String message = MessageFormat.format("Plugin registration successful. {0} plugin is installed "
                            + "and Services are running on IP/Host - {1} : {2} ", pluginLabel, ipAddress, portNumber);
                    // Posts through the port logged in above. A failure inside postGeneralEvent is
                    // logged there and does not change the success response.
                    postGeneralEvent(username, message, message);
                } else {
                    response = "Response:Error: Plugin registration failed because the plugin is already registered";
                }
            } else {
                LOGGER.info("{} extensionManager is null", methodName);
                response = "Response:Error: Plugin registration failed because extensionManager is null";
            }
        } catch (RuntimeFaultFaultMsg e) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, e.getMessage());
            response = "Response:Error: Plugin registration failed. Please check the logs for more details";
            return response;
        } catch (Exception e) {
            String errorMessage = "Permission to perform this operation was denied.";
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains(errorMessage)) {
                response = "Response:Error: Plugin registration failed due to "
                        + errorMessage + "\nPlease install plugin with user who has admin privileges";
            } else {
                response = "Response:Error: Plugin registration failed. Please check the logs for more details";

            }
            return response;
        }
        LOGGER.info(METHOD_END, methodName);
        return response;
    }

    /**
     * Updates the plugin on vCenter.
     *
     * @param vcenterIP Holds the vCenter IP.
     * @param username Holds vCenter login username.
     * @param password Holds vCenter login password.
     * @param serverThumbPrint Holds vCenter thumb print.
     * @param ipAddress Holds the Server IP.
     * @param portNumber Holds the Server port number.
     * @return Returns "Response:Success" if updation successful otherwise "Response:Error".
     */
    @RequestMapping("/updatePlugin")
    @ResponseBody
    synchronized String updatePlugin(@RequestParam(VCENTER_IP) String vcenterIP,
            @RequestParam(USERNAME) String username,
            @RequestHeader(CREDENTIALS) String password,
            @RequestParam("serverThumbprint") String serverThumbPrint,
            @RequestParam("ipAddress") String ipAddress,
            @RequestParam("portNumber") String portNumber) {

        String methodName = "updatePlugin";
        LOGGER.info(METHOD_START, methodName);
        String response = null;
        String decryptedPass = "";

        // Same field setup as registerPlugin. The bundle URL and the thumbprint stored here are
        // read by createExtension.
        this.zipPathURL = createZipPathURL(ipAddress, portNumber);
        setVcenterIP(vcenterIP);
        setVcenterUsername(username);

        setZipPathURL(this.zipPathURL);
        setServerThumbPrint(serverThumbPrint);

        vimservice = new VimService();
        serviceInstance.setType(SERVICE_INSTANCE_NAME);
        serviceInstance.setValue(SERVICE_INSTANCE_NAME);
        vimport = vimservice.getVimPort();

        // Here the header password must decrypt. A decryption failure falls to the generic catch
        // and fails the update; unlike registerPlugin, there is no fallback to the raw value.
        try {
            decryptedPass = AesUtil.decrypt(password);
            setVcenterPassword(decryptedPass);
            Map<String, Object> ctxt = ((BindingProvider) vimport).getRequestContext();
            String urlString = getVCenerURL(vcenterIP);
            ctxt.put("javax.xml.ws.service.endpoint.address", urlString);
            ctxt.put("javax.xml.ws.session.maintain", true);

            setServiceContent(vimport.retrieveServiceContent(serviceInstance));
            session = vimport.login(serviceContent.getSessionManager(), username, decryptedPass, null);
            ManagedObjectReference extensionManager = serviceContent.getExtensionManager();

            VMwareStorageUserPrivilegesService storageUserPrivileges =
                    new VMwareStorageUserPrivilegesService(serviceContent, vimport);
            // The registered extension is not looked up first. A complete new extension is built
            // under the same pluginKey and sent with updateExtension.
            LOGGER.debug("{} Plugin is registered. now updating the Plugin", methodName);
            Extension extension = createExtension(getZipPathURL());
            createExtensionTasks(extension);
            storageUserPrivileges.addPropertyFilesInList();

            List<ExtensionResourceInfo> resourceList = storageUserPrivileges.getResourceList();
            extension.getResourceList().addAll(resourceList);

            List<ExtensionPrivilegeInfo> privilegeList = storageUserPrivileges.getStoragePrivileges();
            extension.getPrivilegeList().addAll(privilegeList);
            vimport.updateExtension(extensionManager, extension);
            // Restarts vsphere-ui after updateExtension. The result string is checked only later,
            // so role creation and the properties update still run when the restart failed.
            String responseOfRestartService = restartService(vcenterIP, "vsphere-ui");
            try {
                storageUserPrivileges.addCustomRole();
            } catch (AuthorizationRoleException e) {
                LOGGER.error("{} Adding Storage Custom Roles failed.Please to add roles manually.", methodName);
            }
            LOGGER.debug("{} Updation DONE.", methodName);
            VCenterServerUtilities utility = new VCenterServerUtilities();
            LOGGER.debug("{} Updating vCenterServerProperties.properties file.", methodName);
            utility.updatevCenterServerPropertiesFile(vcenterIP, username, decryptedPass,
                    portNumber, this.version);
            LOGGER.debug("{} vCenterServerProperties.properties file updated successfully.", methodName);
            response = "Response:Success: Plugin upgraded successfully.";

            // A restart failure does not turn the response into an error. Its text and a
            // manual-restart hint are appended to the success message, giving for example
            // "Response:Success: Plugin upgraded successfully. Error : Unable to stop the Service
            // Please restart ...".
            if (responseOfRestartService.contains("Error")) {
                LOGGER.debug("{} {}", methodName, responseOfRestartService);
                response += " " + responseOfRestartService
                        + " Please restart the vsphere-ui service manually. otherwise plugin will not be visible"
                        + " on vsphere web client";
            }

            //generating General Event for plugin updation
            String message = MessageFormat.format("Plugin upgraded successful. {0} plugin is installed and Services are"
                    + " running on IP/Host - {1} : {2} ", pluginLabel, ipAddress, portNumber);
            postGeneralEvent(username, message, message);

        } catch (InvalidLocaleFaultMsg | InvalidLoginFaultMsg | RuntimeFaultFaultMsg e) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, e.getMessage());
            response = "Response:Error: Plugin updation failed. Please check the logs for more details";
            return response;
        } catch (Exception ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            response = "Response:Error: Plugin updation failed. Please check the logs for more details";
            return response;
        }
        LOGGER.info(METHOD_END, methodName);
        return response;
    }

    /**
     * Stops the service, reads its status once and needs STOPPED, then starts it, reads once more
     * and needs STARTED and HEALTHY, then waits 20 seconds before reporting success. The status is
     * not polled, so a service still changing state at either read gives an error string starting
     * with "Error", which updatePlugin looks for. Calls go to the vCenter in the vcenterIP field,
     * which updatePlugin sets before calling this.
     */
    private String restartService(String vCenterIP, String serviceName) throws JSONException, InterruptedException {
        String methodName = "restartService";
        LOGGER.info(METHOD_START, methodName);
        String response = "";
        vCenterApiService.stopService(vcenterIP, serviceName);
        LOGGER.debug("{} is stopping", serviceName);
        if (isStateOfServiceStopped(vCenterApiService.getService(vcenterIP, serviceName))) {
            LOGGER.debug("{} is stopped", serviceName);
            vCenterApiService.startService(vcenterIP, serviceName);
            LOGGER.debug("{} is starting", serviceName);
            if (isStateOfServiceStartedAndHealthy(vCenterApiService.getService(vcenterIP, serviceName))) {
                // The 20-second pause runs while the caller still holds the controller's lock, so
                // other synchronized endpoints wait too.
                Thread.sleep(20000);
                LOGGER.debug("{} is started", serviceName);
                response = "Successfully restarted the service.";
            } else {
                response = "Error : Unable to start the Service";
            }
        } else {
            response = "Error : Unable to stop the Service";
        }
        LOGGER.info(METHOD_END, methodName);
        return response;
    }

    /**
     * Sets parameters for the plugin.
     *
     * @param urlPlugin Holds the Zip URL. Ex: https://10.200.201.202:443/storage/dorbevo-bundle.zip
     * @return Returns Extension object.
     */
    private Extension createExtension(String urlPlugin) {

        // Builds one client entry and one server entry, both described by the same Description
        // object. It reads the zip URL argument plus the vcenterIP, thumbprint, company, version,
        // key and type fields, so those must be set before the call.
        String methodName = "createExtension";
        LOGGER.info(METHOD_START, methodName);

        Description description = new Description();
        description.setLabel(this.pluginLabel);
        description.setSummary(this.pluginSummary);

        ExtensionClientInfo eci = new ExtensionClientInfo();
        ExtensionServerInfo esi = new ExtensionServerInfo();
        esi.getAdminEmail().add("");
        // The client entry carries the bundle URL and the version and company from the properties.
        eci.setUrl(urlPlugin);
        eci.setType("vsphere-client-serenity");
        eci.setVersion(getVersion());
        eci.setCompany(getCompany());
        eci.setDescription(description);
        // The server entry points at the same SDK URL that the port logs in to, with type HTTPS
        // and the thumbprint from the request.
        esi.setUrl(getVCenerURL(vcenterIP));
        esi.setType("HTTPS");
        esi.setServerThumbprint(getServerThumbPrint());
        esi.setDescription(description);
        esi.setCompany(getCompany());
        esi.setDescription(description);

        Extension ext = new Extension();
        ext.getClient().add(eci);
        ext.getServer().add(esi);
        ext.setKey(getPluginKey());
        ext.setDescription(description);
        // The heartbeat time is the current local time. If DatatypeFactory cannot be created, the
        // error is logged and the extension is returned without a heartbeat.
        try {
            ext.setLastHeartbeatTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(
                    (GregorianCalendar) Calendar.getInstance()));
        } catch (DatatypeConfigurationException e) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, e.getMessage());
        }
        ext.setCompany(getCompany());
        ext.setVersion(getVersion());
        ext.setType(getType());
        LOGGER.info(METHOD_END, methodName);
        return ext;
    }

    /**
     * Creates all tasks and events of the plugin.
     *
     * @param ext The Extension object.
     */
    private void createExtensionTasks(Extension ext) {
        // Declares eight task types, each with a matching event type. All their localized strings
        // go into one resource entry for locale en, module task. Each task id gets two keys,
        // TASKID.category set to info and TASKID.label with display text, so adding a task means
        // adding its id to tasks, its event to events, and both keys to the same resourceInfo.
        String methodName = "createExtensionTasks";
        LOGGER.info(METHOD_START, methodName);

        List<ExtensionTaskTypeInfo> tasks = new ArrayList<>();
        List<ExtensionEventTypeInfo> events = new ArrayList<>();
        List<ExtensionResourceInfo> resources = new ArrayList<>();

        ExtensionTaskTypeInfo storageProvisioningTaskType = new ExtensionTaskTypeInfo();
        storageProvisioningTaskType.setTaskID("STORAGE_PROVISIONING_TASK");
        tasks.add(storageProvisioningTaskType);

        ExtensionEventTypeInfo storageProvisioningEventType = new ExtensionEventTypeInfo();
        storageProvisioningEventType.setEventID("STORAGE_PROVISIONING_EVENT");
        events.add(storageProvisioningEventType);

        KeyValue storageProvisioningCategoryKV = new KeyValue();
        storageProvisioningCategoryKV.setKey("STORAGE_PROVISIONING_TASK.category");
        storageProvisioningCategoryKV.setValue("info");

        KeyValue storageProvisioningLabelKV = new KeyValue();
        storageProvisioningLabelKV.setKey("STORAGE_PROVISIONING_TASK.label");
        storageProvisioningLabelKV.setValue("Create Datastore");

        // Only this one resource entry is created. Every later key/value pair is added to this
        // same resourceInfo, which is already in resources.
        ExtensionResourceInfo resourceInfo = new ExtensionResourceInfo();
        resourceInfo.setLocale("en");
        resourceInfo.setModule("task");
        resourceInfo.getData().add(storageProvisioningCategoryKV);
        resourceInfo.getData().add(storageProvisioningLabelKV);
        resources.add(resourceInfo);

        ExtensionTaskTypeInfo datastoreRevertTaskType = new ExtensionTaskTypeInfo();
        datastoreRevertTaskType.setTaskID("STORAGE_RESTORE_POINT_IN_TIME_TASK");
        tasks.add(datastoreRevertTaskType);

        ExtensionEventTypeInfo datastoreRevertEventType = new ExtensionEventTypeInfo();
        datastoreRevertEventType.setEventID("STORAGE_RESTORE_POINT_IN_TIME_EVENT");
        events.add(datastoreRevertEventType);

        KeyValue datastoreRevertCategoryKV = new KeyValue();
        datastoreRevertCategoryKV.setKey("STORAGE_RESTORE_POINT_IN_TIME_TASK.category");
        datastoreRevertCategoryKV.setValue("info");

        KeyValue datastoreRevertLabelKV = new KeyValue();
        datastoreRevertLabelKV.setKey("STORAGE_RESTORE_POINT_IN_TIME_TASK.label");
        datastoreRevertLabelKV.setValue("Restore Datastore");

        resourceInfo.getData().add(datastoreRevertCategoryKV);
        resourceInfo.getData().add(datastoreRevertLabelKV);

        ExtensionTaskTypeInfo datastoreCloneTaskType = new ExtensionTaskTypeInfo();
        datastoreCloneTaskType.setTaskID("STORAGE_CLONE_TASK");
        tasks.add(datastoreCloneTaskType);

        ExtensionEventTypeInfo datastoreCloneEventType = new ExtensionEventTypeInfo();
        datastoreCloneEventType.setEventID("STORAGE_CLONE_EVENT");
        events.add(datastoreCloneEventType);

        KeyValue datastoreCloneCategoryKV = new KeyValue();
        datastoreCloneCategoryKV.setKey("STORAGE_CLONE_TASK.category");
        datastoreCloneCategoryKV.setValue("info");

        KeyValue datastoreCloneLabelKV = new KeyValue();
        datastoreCloneLabelKV.setKey("STORAGE_CLONE_TASK.label");
        datastoreCloneLabelKV.setValue("Clone Datastore");

        resourceInfo.getData().add(datastoreCloneCategoryKV);
        resourceInfo.getData().add(datastoreCloneLabelKV);

        ExtensionTaskTypeInfo datastorePITTaskType = new ExtensionTaskTypeInfo();
        // The category and label keys below are built from this task id, so the id, its event and
        // both keys must change together.
        datastorePITTaskType.setTaskID("STORAGE_CREATE_DATASTORE_TASK");
        tasks.add(datastorePITTaskType);

        ExtensionEventTypeInfo datastorePITEventType = new ExtensionEventTypeInfo();
        datastorePITEventType.setEventID("STORAGE_CREATE_DATASTORE_EVENT");
        events.add(datastorePITEventType);

        KeyValue datastorePITCategoryKV = new KeyValue();
        datastorePITCategoryKV.setKey("STORAGE_CREATE_DATASTORE_TASK.category");
        datastorePITCategoryKV.setValue("info");

        KeyValue datastorePITLabelKV = new KeyValue();
        datastorePITLabelKV.setKey("STORAGE_CREATE_DATASTORE_TASK.label");
        datastorePITLabelKV.setValue("Take Datastore Point In Time");

        resourceInfo.getData().add(datastorePITCategoryKV);
        resourceInfo.getData().add(datastorePITLabelKV);


        ExtensionTaskTypeInfo storageUnmountTaskType = new ExtensionTaskTypeInfo();
        storageUnmountTaskType.setTaskID("STORAGE_UNMOUNT_TASK");
        tasks.add(storageUnmountTaskType);

        ExtensionEventTypeInfo storageUnmountEventType = new ExtensionEventTypeInfo();
        storageUnmountEventType.setEventID("STORAGE_UNMOUNT_EVENT");
        events.add(storageUnmountEventType);

        KeyValue storageUnmountCategoryKV = new KeyValue();
        storageUnmountCategoryKV.setKey("STORAGE_UNMOUNT_TASK.category");
        storageUnmountCategoryKV.setValue("info");

        KeyValue storageUnmountLabelKV = new KeyValue();
        storageUnmountLabelKV.setKey("STORAGE_UNMOUNT_TASK.label");
        storageUnmountLabelKV.setValue("Unmount Datastore");

        resourceInfo.getData().add(storageUnmountCategoryKV);
        resourceInfo.getData().add(storageUnmountLabelKV);


        ExtensionTaskTypeInfo storageEditDatastoreTaskType = new ExtensionTaskTypeInfo();
        storageEditDatastoreTaskType.setTaskID("STORAGE_EDIT_DATASTORE_TASK");
        tasks.add(storageEditDatastoreTaskType);

        ExtensionEventTypeInfo storageEditDatastoreType = new ExtensionEventTypeInfo();
        storageEditDatastoreType.setEventID("STORAGE_EDIT_DATASTORE_EVENT");
        events.add(storageEditDatastoreType);

        KeyValue storageEditDatastoreCategoryKV = new KeyValue();
        storageEditDatastoreCategoryKV.setKey("STORAGE_EDIT_DATASTORE_TASK.category");
        storageEditDatastoreCategoryKV.setValue("info");

        KeyValue storageEditDatastoreLabelKV = new KeyValue();
        storageEditDatastoreLabelKV.setKey("STORAGE_EDIT_DATASTORE_TASK.label");
        storageEditDatastoreLabelKV.setValue("Edit Datastore");

        resourceInfo.getData().add(storageEditDatastoreCategoryKV);
        resourceInfo.getData().add(storageEditDatastoreLabelKV);


        ExtensionTaskTypeInfo storageDeleteTaskType = new ExtensionTaskTypeInfo();
        storageDeleteTaskType.setTaskID("STORAGE_DELETE_TASK");
        tasks.add(storageDeleteTaskType);

        ExtensionEventTypeInfo storageDeleteEventType = new ExtensionEventTypeInfo();
        storageDeleteEventType.setEventID("STORAGE_DELETE_EVENT");
        events.add(storageDeleteEventType);

        KeyValue storageDeleteCategoryKV = new KeyValue();
        storageDeleteCategoryKV.setKey("STORAGE_DELETE_TASK.category");
        storageDeleteCategoryKV.setValue("info");

        KeyValue storageDeleteLabelKV = new KeyValue();
        storageDeleteLabelKV.setKey("STORAGE_DELETE_TASK.label");
        storageDeleteLabelKV.setValue("Delete Datastore");

        resourceInfo.getData().add(storageDeleteCategoryKV);
        resourceInfo.getData().add(storageDeleteLabelKV);


        ExtensionTaskTypeInfo storageMountTaskType = new ExtensionTaskTypeInfo();
        storageMountTaskType.setTaskID("STORAGE_MOUNT_TASK");
        tasks.add(storageMountTaskType);

        ExtensionEventTypeInfo storageMountEventType = new ExtensionEventTypeInfo();
        storageMountEventType.setEventID("STORAGE_MOUNT_EVENT");
        events.add(storageMountEventType);

        KeyValue storageMountCategoryKV = new KeyValue();
        storageMountCategoryKV.setKey("STORAGE_MOUNT_TASK.category");
        storageMountCategoryKV.setValue("info");

        KeyValue storageMountLabelKV = new KeyValue();
        storageMountLabelKV.setKey("STORAGE_MOUNT_TASK.label");
        storageMountLabelKV.setValue("Mount Datastore");

        resourceInfo.getData().add(storageMountCategoryKV);
        resourceInfo.getData().add(storageMountLabelKV);


        // These lists are appended to, not replaced. Both callers pass a new Extension, and the
        // privilege service's resources are added to the same resource list afterwards.
        ext.getTaskList().addAll(tasks);
        ext.getEventList().addAll(events);
        ext.getResourceList().addAll(resources);
        LOGGER.info("{} END", methodName);
    }

    /**
     * Get login to a vcenter server.
     *
     * @param vcenterIP Holds the vCenter IP.
     * @param username Holds vCenter login username.
     * @param password Holds vCenter login password.
     * @return Returns "Response:Success" if login successful otherwise "Response:Error".
     */
    @RequestMapping(value = "/loginTovCenterServer")
    @ResponseBody
    synchronized String loginTovCenterServer(@RequestParam(VCENTER_IP) String vcenterIP,
            @RequestParam(USERNAME) String username,
            @RequestParam(CREDENTIALS) String password) {
        // Tries the password exactly as received first. Only when that login returns the "Invalid
        // credentials" text does it decrypt and retry, so plain and encrypted passwords both work.
        // If decryption throws, the first error is returned unchanged.
        String methodName = "loginTovCenterServer->";
        LOGGER.info(METHOD_START, methodName);
        String response = "";
        response = loginTovCenter(vcenterIP, username, password);
        if (response.contains("Invalid credentials")) {
            String decryptedPass = "";
            try {
                decryptedPass = AesUtil.decrypt(password);
            } catch (Exception ex) {
                LOGGER.error(DECRYPTION_ERROR);
                return response;
            }
            response = loginTovCenter(vcenterIP, username, decryptedPass);
        }

        LOGGER.info(METHOD_END, methodName);
        return response;
    }

    /**
     * Login shared by every endpoint except register and update. It replaces vimservice, vimport,
     * serviceContent and session, and returns a "Response:Success" or "Response:Error" string
     * instead of throwing, so callers must check for "Response:Error" before using those fields.
     */
    private String loginTovCenter(String vcenterIP, String username, String password) {
        String methodName = "loginTovCenterServer->";
        LOGGER.info(METHOD_START, methodName);
        String response = null;

        vimservice = new VimService();
        serviceInstance.setType(SERVICE_INSTANCE_NAME);
        serviceInstance.setValue(SERVICE_INSTANCE_NAME);
        vimport = vimservice.getVimPort();

        Map<String, Object> ctxt = ((BindingProvider) vimport).getRequestContext();
        String urlString = getVCenerURL(vcenterIP);
        ctxt.put("javax.xml.ws.service.endpoint.address", urlString);
        ctxt.put("javax.xml.ws.session.maintain", true);
        try {
            setServiceContent(vimport.retrieveServiceContent(serviceInstance));
        } catch (RuntimeFaultFaultMsg ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            response = "Response:Error: " + VCENTER_CONNECT_ISSUE;
            return response;
        } catch (Exception ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            if (ex.getMessage() != null && (ex.getMessage().contains("UnknownHostException")
                    || ex.getMessage().contains("Connection timed out") || ex.getMessage().contains("Connection reset")
                    || ex.getMessage().contains("NoRouteToHostException"))) {
                response = "Response:Error: Unable to connect to the given vCenter server. Connection Time out.";
            } else {
                response = "Response:Error: " + VCENTER_CONNECT_ISSUE;
            }
            return response;
        }

        try {
            session = vimport.login(serviceContent.getSessionManager(), username, password, null);
            response = "Response:Success: Login to vCenter Server successful.";
        } catch (InvalidLocaleFaultMsg | RuntimeFaultFaultMsg ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            response = "Response:Error: " + VCENTER_CONNECT_ISSUE;
            return response;
        } catch (InvalidLoginFaultMsg ex) {
            LOGGER.error("{} {} Invalid credentials. Please enter the credentials again.", methodName, ERROR_MESSAGE);
            response = "Response:Error: Invalid credentials. Please enter the correct credentials to login.";
            return response;
        } catch (Exception e) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, e.getMessage());
            if (e.getMessage() != null && (e.getMessage().contains("UnknownHostException")
                    || e.getMessage().contains("Connection timed out") || e.getMessage().contains("Connection reset")
                    || e.getMessage().contains("NoRouteToHostException"))) {
                response = "Response:Error: Unable to connect to the given vCenter server. Connection Time out.";
            } else {
                response = "Response:Error: " + VCENTER_CONNECT_ISSUE;
            }
        }
        LOGGER.info(METHOD_END, methodName);
        return response;
    }

    /**
     * Checks whether plugin registred with vCenter or not.
     *
     * @param vcenterIP Holds the vCenter IP.
     * @param username Holds vCenter login username.
     * @param password Holds vCenter login password.
     * @return Returns a "Response:Success" message telling whether the plugin is registered or not, or the
     * "Response:Error" message of a failed login.
     */
    @RequestMapping(value = "/isPluginAlreadyRegistered")
    @ResponseBody
    synchronized String isPluginAlreadyRegistered(@RequestParam(VCENTER_IP) String vcenterIP,
            @RequestParam(USERNAME) String username,
            @RequestParam(CREDENTIALS) String password) {
        String methodName = "isPluginAlreadyRegistered";
        LOGGER.info(METHOD_START, methodName);
        String response = "";

        // Decrypting the password
        boolean isPluginRegistered;
        // Uses the decrypted password when decryption gives a non-empty result, and otherwise uses
        // the value as sent. Unlike loginTovCenterServer, it makes no second attempt with the
        // other form.
        String decryptedPass = "";
        try {
            decryptedPass = AesUtil.decrypt(password);
        } catch (Exception ex) {
            LOGGER.debug(DECRYPTION_ERROR);
        }
        try {
            if (decryptedPass.length() != 0) {
                isPluginRegistered = isPluginAlreadyRegisteredWithvCenter(vcenterIP, username, decryptedPass);
            } else {
                isPluginRegistered = isPluginAlreadyRegisteredWithvCenter(vcenterIP, username, password);
            }
        } catch (IllegalStateException ex) {
            return ex.getMessage();
        }

        if (isPluginRegistered) {
            response = "Response:Success: Plugin is already registered";
        } else {
            // Both outcomes are reported as Success; the caller tells them apart by the text after
            // the prefix.
            response = "Response:Success: Plugin is not registered, registering now...";
        }
        LOGGER.info(METHOD_END, methodName);
        return response;
    }

    /**
     * Checks whether plugin registered with the given vCenter or not.
     *
     * @param vcenterIP Holds the vCenter IP
     * @param username Holds vCenter login username.
     * @param password Holds vCenter login password.
     * @return Returns true if plugin is registered otherwise false.
     * @throws IllegalStateException holding the login's "Response:Error" message if the login fails.
     */
    private boolean isPluginAlreadyRegisteredWithvCenter(String vcenterIP, String username, String password) {
        // Logs in again, replacing the shared port and content, so the lookup below and any
        // follow-up call by the caller use this login.
        String methodName = "isPluginAlreadyRegisteredWithvCenter";
        LOGGER.info(METHOD_START, methodName);
        boolean isPluginAlreadyRegisteredWithvCenter = false;
        String loginResponse = loginTovCenter(vcenterIP, username, password);
        if (loginResponse.contains("Response:Error")) {
            throw new IllegalStateException(loginResponse);
        }

        ManagedObjectReference extensionManager = serviceContent.getExtensionManager();
        Extension extension = null;
        try {
            extension = vimport.findExtension(extensionManager, getPluginKey());
        } catch (RuntimeFaultFaultMsg ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            return false;
        }
        if (extension != null) {
            LOGGER.debug("{} Plugin is already registered.", methodName);
            isPluginAlreadyRegisteredWithvCenter = true;
        } else {
            LOGGER.debug("{} Plugin is not registered.", methodName);
            isPluginAlreadyRegisteredWithvCenter = false;
        }
        LOGGER.info(METHOD_END, methodName);
        return isPluginAlreadyRegisteredWithvCenter;
    }

    /**
     * Gets register plugin version from the given vCenter.
     *
     * @param vcenterIP Holds the vCenter IP
     * @param username Holds vCenter login username.
     * @param password Holds vCenter login password.
     * @return Returns version present on vCenter if version updates will be as Response:Success:x.x.x.build_number
     * otherwise it will be like Response:Error.
     */
    @RequestMapping(value = "/getRegisterPluginVersion")
    @ResponseBody
    public synchronized String getRegisterPluginVersion(@RequestParam(VCENTER_IP) String vcenterIP,
            @RequestParam(USERNAME) String username,
            @RequestHeader(CREDENTIALS) String password) {
        // The header password must decrypt. Any exception here, including a decryption failure, is
        // logged through java.util.logging and returned as text starting with "Error while getting
        // the version", not with "Response:Error".
        String methodName = "getRegisterPluginVersion";
        LOGGER.info(METHOD_START, methodName);

        try {
            String dycreptedPassword = AesUtil.decrypt(password);
            return findRegisterPluginVersion(vcenterIP, username, dycreptedPassword);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(RegistrationController.class.getName()).log(Level.SEVERE, null, e);
            return "Error while getting the version. Exception occured : " + e.getMessage();
        }
    }

    @RequestMapping(value = "/vcenter-config-details")
    @ResponseBody
    public String getvCenterCredentials() {
        // Reads the username and IP from AppContext, not from this controller's fields, under the
        // keys username and ip. If that read fails, the error is logged and the JSON returned
        // holds whatever was added before the failure, possibly just {}.
        String methodName = "getvCenterCredentials";
        LOGGER.info(METHOD_START, methodName);
        JSONObject configDetails = new JSONObject();
        try {
            configDetails.put(USERNAME, AppContext.getVCenterUsername());
            configDetails.put("ip", AppContext.getVCenterIP());
        } catch (Exception ex) {
            LOGGER.error("ERROR in {} {}", methodName, ex);
        }
        return configDetails.toString();
    }

    /**
     * Gets version as Response:Success:x.x.x.build_number if version updates otherwise it will be
     * like Response:Error: .
     *
     * @param vCenterIP Holds the vCenter IP
     * @param username Holds vCenter login username.
     * @param password Holds vCenter login password.
     * @return registered plugin version from vCenter.
     */
    private String findRegisterPluginVersion(String vCenterIP, String username, String password) {
        String methodName = "getRegisterPluginVersion";
        LOGGER.info(METHOD_START, methodName);
        String response = "";

        // A failed login returns its own "Response:Error" text unchanged.
        response = loginTovCenter(vCenterIP, username, password);
        if (response.contains("Response:Error")) {
            return response;
        }
        ManagedObjectReference extensionManager = serviceContent.getExtensionManager();
        Extension extension = null;
        try {
            extension = vimport.findExtension(extensionManager, getPluginKey());
        } catch (RuntimeFaultFaultMsg ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            // A runtime fault gives the bare prefix "Response:Error:" with no detail; the detail
            // is only in the log.
            response = "Response:Error:";
            return response;
        }
        if (extension == null) {
            return "Response:Error: Plugin is not registered on vCenter Server";
        }
        response = "Response:Success:" + extension.getVersion();
        return response;
    }

    @RequestMapping(value = "/restartvSphereService")
    @ResponseBody
    public synchronized String restartVsphereService(@RequestParam(VCENTER_IP) String vcenterIP,
            @RequestParam(USERNAME) String username,
            @RequestHeader(CREDENTIALS) String password,
            @RequestParam("serviceName") String serviceName) {
        // Logs in to check the credentials, then stops the named service at vcenterIP and needs it
        // to read STOPPED. It then starts the service, and if the status reads STARTED and
        // HEALTHY, waits 20 seconds and asks VCenterApiService to delete a folder. The response
        // texts refer to that folder deletion. If the started service does not read healthy,
        // nothing is deleted and the empty response string is returned.
        String methodName = "restartVsphereService";
        LOGGER.info(METHOD_START, methodName);
        String response = "";
        try {
            // The header password is decrypted before login. A decryption failure, a JSON parse
            // error or an interrupted sleep all end in the catch below.
            String loginResponse = loginTovCenter(vcenterIP, username, AesUtil.decrypt(password));
            if (loginResponse.contains("Response:Error")) {
                return loginResponse;
            }
            vCenterApiService.stopService(vcenterIP, serviceName);
            if (!isStateOfServiceStopped(vCenterApiService.getService(vcenterIP, serviceName))) {
                return "Error deleting the folder.";
            }
            vCenterApiService.startService(vcenterIP, serviceName);
            if (isStateOfServiceStartedAndHealthy(vCenterApiService.getService(vcenterIP, serviceName))) {
                Thread.sleep(20000);
                String deleteSerenityFolder = vCenterApiService.deleteSerenityFolder();
                // Whether the deletion worked is decided by a substring match on the text returned
                // by deleteSerenityFolder.
                if (deleteSerenityFolder.contains("Sucess")) {
                    response = "Successfully deleted the folder.";
                } else {
                    response = "Error while deleting the folder.";
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(RegistrationController.class.getName()).log(Level.SEVERE, null, ex);
            return "Error while deleting the folder. Exception occured : " + ex.getMessage();
        }
        return response;
    }

    /**
     * Expects a body such as {"value":{"state":"STARTED","health":"HEALTHY"}}. Without a value key
     * the result is false, while a missing state or health, or a body that is not JSON, throws
     * JSONException to the caller. state is matched by substring but health must equal HEALTHY
     * exactly, so health "HEALTHY_WITH_WARNINGS" gives false.
     */
    private Boolean isStateOfServiceStartedAndHealthy(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);

        if (respJson.has(VALUE)) {
            JSONObject service = respJson.getJSONObject(VALUE);
            String state = service.getString("state");
            String health = service.getString("health");
            if (state.contains("STARTED") && health.equals("HEALTHY")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Parses the same structure as isStateOfServiceStartedAndHealthy but reads only state. It
     * returns true when state contains STOPPED and false when the value key is absent.
     */
    private Boolean isStateOfServiceStopped(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);

        if (respJson.has(VALUE)) {
            JSONObject service = respJson.getJSONObject(VALUE);
            String state = service.getString("state");
            if (state.contains("STOPPED")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @RequestMapping(value = "/unRegisterPlugin")
    @ResponseBody
    public synchronized String unRegisterPlugin(@RequestParam(VCENTER_IP) String vcenterIP,
            @RequestParam(USERNAME) String username,
            @RequestHeader(CREDENTIALS) String password) {

        String methodName = "unRegisterPlugin";
        LOGGER.info(METHOD_START, methodName);
        String response = "";

        //Decrypt password
        String dycreptedPass = "";
        try {
            // Decryption is required here. If decrypt throws, the generic catch returns the
            // unregistration error.
            dycreptedPass = AesUtil.decrypt(password);
            response = loginTovCenter(vcenterIP, username, dycreptedPass);
            // A failed login returns the login error with guidance text appended about a different
            // command-line option and manual unregistration.
            if (response.contains("Response:Error")) {
                return response + " " + "Please use \"-unl\" option instead of \"-un\" if you want to remove the setup "
                        + "on local host and then manually unregister the plugin from vCenter server. "
                        + "Refer to the troubleshooting guide for details.";
            }
            // This check logs in a second time with the same credentials, and unregisterExtension
            // then uses the port and content from that second login. A login failure inside it
            // raises IllegalStateException, which the generic catch handles.
            if (isPluginAlreadyRegisteredWithvCenter(vcenterIP, username, dycreptedPass)) {
                ManagedObjectReference extensionManager = serviceContent.getExtensionManager();
                LOGGER.info("{} Plugin was Registered. Now Unregister Plugin", methodName);
                vimport.unregisterExtension(extensionManager, getPluginKey());
                response = "Response:Success: Plugin is unregistered successfully.";
            } else {
                // A plugin that is not registered is still reported as Success, so calling again
                // after unregistration returns Success.
                response = "Response:Success: Plugin is not registered on vCenter Server";
            }
        } catch (RuntimeFaultFaultMsg | NotFoundFaultMsg ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            response = "Response:Error: Plugin unregistration is failed. Please check the logs for more details.";
            return response;
        } catch (Exception ex) {
            LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            response = "Response:Error: Plugin unregistration is failed. Please check the logs for more details.";
            return response;
        }
        LOGGER.info(METHOD_END, methodName);
        return response;
    }

    /**
     * Returns the list of objects retrieved by given type of object from a view.
     *
     * @param ref a ManagedObjectReference to the view to search. It can be null, in which case a
     * ContainerView over the root folder is created.
     * @param type Type of the managed object that will be searched under the view
     * @param propertyString a list of property paths to be retrieved from the managed objects
     * @return a list of ObjectContent objects holding the retrieved properties
     */
    private List<ObjectContent> getDynamicPropArray(ManagedObjectReference ref, String type, String... propertyString) {
        // Builds one PropertyFilterSpec: a PropertySpec asking for only the given paths on the
        // given type, and an ObjectSpec that starts at ref. For a null ref, it first creates a
        // recursive ContainerView over the root folder with no type filter. If creating the view
        // fails, the spec starts at null, and the retrieval then fails and yields an empty list.
        String methodName = "getDynamicPropArray";
        LOGGER.info(METHOD_START, methodName);


        ManagedObjectReference mor = ref;
        PropertySpec propertySpec = new PropertySpec();
        // With setAll false, only the listed paths are returned; with no paths given, each result
        // holds just the object reference.
        propertySpec.setAll(Boolean.FALSE);
        for (String string : propertyString) {
            propertySpec.getPathSet().add(string);
        }
        propertySpec.setType(type);
        ObjectSpec objectSpec = new ObjectSpec();

        if (mor == null) {
            try {
                mor = vimport.createContainerView(serviceContent.getViewManager(), serviceContent.getRootFolder(),
                        null, true);
            } catch (RuntimeFaultFaultMsg ex) {
                LOGGER.error(FORMAT, methodName, ERROR_MESSAGE, ex.getMessage());
            }
        }
        objectSpec.setObj(mor);
        objectSpec.setSkip(Boolean.FALSE);
        // The traversal spec follows the ContainerView's view property to reach the objects inside
        // it. skip false also includes the starting object itself.
        objectSpec.getSelectSet().add(getSystemTraversalSpec());
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
        propertyFilterSpec.getPropSet().add(propertySpec);
        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<PropertyFilterSpec> listpfs = new ArrayList<>(1);
        listpfs.add(propertyFilterSpec);

        return retrievePropertiesAllObjects(listpfs);
    }

    /**
     * Named traverseEntities and has no nested select set, so traversal goes one step, from the
     * ContainerView to the objects in its view list.
     */
    private TraversalSpec getSystemTraversalSpec() {
        String methodName = "getSystemTraversalSpec";
        LOGGER.info(METHOD_START, methodName);

        TraversalSpec traversalSpec = new TraversalSpec();
        traversalSpec.setName("traverseEntities");
        traversalSpec.setPath("view");
        traversalSpec.setSkip(false);
        traversalSpec.setType("ContainerView");
        LOGGER.info(METHOD_END, methodName);
        return (traversalSpec);
    }

    /**
     * Makes one retrievePropertiesEx call with default RetrieveOptions on the current login's
     * property collector. Any exception is logged and gives an empty list, and a null or empty
     * result also gives an empty list. Only the objects of this single RetrieveResult are
     * returned.
     */
    private List<ObjectContent> retrievePropertiesAllObjects(List<PropertyFilterSpec> listpfs) {
        String methodName = "retrievePropertiesAllObjects";
        LOGGER.info(METHOD_START, methodName);

        RetrieveOptions propObjectRetrieveOpts = new RetrieveOptions();
        List<ObjectContent> listObjContent = new ArrayList<>();
        RetrieveResult results = null;
        try {
            results = vimport.retrievePropertiesEx(serviceContent.getPropertyCollector(), listpfs,
                    propObjectRetrieveOpts);
        } catch (Exception e) {
            LOGGER.error("{} Unable to fetch properties from vcenter due to {}", methodName, e.getMessage());
        }
        if ((results != null) && results.getObjects() != null && !results.getObjects().isEmpty()) {
            listObjContent.addAll(results.getObjects());
        } else {
            LOGGER.debug("{} Result received from vCenter is null or empty", methodName);
        }

        LOGGER.debug("{} no of object retrieved {}", methodName, listObjContent.size());
        LOGGER.info(METHOD_END, methodName);
        return (listObjContent);
    }

    /*
     * Generates a Zip Path URL.
     * @param ipAddress Holds the Server IP.
     * @param portNumber Holds the Server Port Number.
     * @Return Returns URL. Ex : https://10.200.201.202:443/storage/dorbevo-bundle.zip
     */
    private String createZipPathURL(String ipAddress, String portNumber) {
        // Both parts are joined as given, without checks or encoding.
        return HTTPS + ipAddress + ":" + portNumber + "/storage/dorbevo-bundle.zip";
    }

    /**
     * Posts General Event.
     *
     * @param user Holds the login username.
     * @param eventID Holds the event ID.
     * @param eventMsg Holds the event message. Ex : Plugin registration successful.
     */
    private void postGeneralEvent(String user, String eventID, String eventMsg) {
        // Builds an EventEx with chain id and key set to 0 and severity INFO, stamped with the
        // current local time. It posts through the event manager of the current login, so it must
        // run after a successful login on vimport.
        LOGGER.info("START -> postGeneralEvent()");
        try {
            EventEx event = new EventEx();
            event.setChainId(0);
            event.setKey(0);
            GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
            event.setCreatedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
            event.setFullFormattedMessage(eventMsg);
            event.setUserName(user);
            event.setMessage(eventMsg);
            // eventTypeId receives the eventID argument; both callers pass the full message there
            // as well as in the text fields.
            event.setEventTypeId(eventID);
            event.setSeverity(EventEventSeverity.INFO.value());
            // The third argument, the task, is null, so the event is not linked to any task.
            vimport.postEvent(serviceContent.getEventManager(), event, null);
        } catch (DatatypeConfigurationException | InvalidEventFaultMsg | RuntimeFaultFaultMsg e) {
            LOGGER.error("ERROR -> postGeneralEvent()", e);
        }
        LOGGER.info("END -> postGeneralEvent()");
    }

    /**
     * When call this method. checks whether application is running or not.
     *
     * @return returns Storage Plugin Is Running.
     */
    @RequestMapping(value = "/isApplicationRunning")
    @ResponseBody
    public String isApplicationRunning() {
        // Returns a fixed reply without contacting vCenter, so it only shows that this application
        // answers requests.
        return "Storage Plugin Is Running";
    }

    /**
     * Returns vCenter URL.
     *
     * @param vCenterIp Holds the vCenter IP.
     * @return vCenter URL. Ex: https://10.200.201.202/sdk/vimService
     */
    private String getVCenerURL(String vCenterIp) {
        return MessageFormat.format("{0}{1}{2}", HTTPS, vCenterIp, "/sdk/vimService");
    }
}
