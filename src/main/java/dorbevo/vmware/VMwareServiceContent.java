/*
 * Keeps one process-wide vCenter SOAP connection. The first successful getInstance call points a
 * JAX-WS port at the vCenter SDK endpoint, fetches the ServiceContent and logs in, and stores the
 * port, content and session in static fields. Later calls check that the session is still active
 * and log in again on the same port when it is not. The getters return that shared static state,
 * so a re-login replaces the session every caller sees.
 */
package dorbevo.vmware;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.i18n.LocaleMessageInterceptor;

/**
 * Singleton object class. It includes ServiceContent object for the communication with vCenter 
 * 
 */
public final class VMwareServiceContent {

    private static VMwareServiceContent instance = null; 
    private static final Logger LOGGER = Logger.getLogger(VMwareServiceContent.class);

    private static ServiceContent serviceContent = null;
    private static VimPortType vimPort = null;
    private static UserSession session = null;

    /**
     * private Constructor
     */
    private VMwareServiceContent()    {
        LOGGER.info("VMwareServiceContent Singleton object initialized");
    }
    /**
     * Get the instance of the VMwareServiceContent
     * @return VMwareServiceContent
     * @throws VCenterServiceContentException 
     * @throws VCenterSecurityException 
     */
    public static synchronized VMwareServiceContent getInstance() throws VCenterServiceContentException, VCenterSecurityException{
        // Only the first successful call connects and logs in. If it fails, instance stays null, so
        // the next call tries the full connection again.
        if(instance == null){
            // ServiceInstance is the root managed object of the vSphere API, and
            // retrieveServiceContent needs a reference with this type and value to obtain every
            // other manager reference.
            ManagedObjectReference serviceInstance = new ManagedObjectReference();
            serviceInstance.setType("ServiceInstance");
            serviceInstance.setValue("ServiceInstance");
            VimService vimService = new VimService();
            try {

                vimPort = vimService.getVimPort();
                Map<String,Object> ctxt = ( (BindingProvider) vimPort ).getRequestContext();
                String urlString = "https://$ipAddress/sdk/vimService".replace("$ipAddress", AppContext.getVCenterIP());
                LOGGER.debug("urlString="+urlString);
                ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,urlString);
                // Keeping the HTTP session makes the port resend the cookie set by login, so later
                // calls on vimPort run as the logged-in user.
                ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
                LOGGER.debug("ctxt="+ctxt);
                LOGGER.info("vimPort="+vimPort);
                serviceContent = vimPort.retrieveServiceContent(serviceInstance);
                LOGGER.info("serviceContent="+ serviceContent);
                session = vimPort.login(serviceContent.getSessionManager(), AppContext.getVCenterUsername(),AppContext.getVCenterPassword(),  "en");
            } catch (Exception e) {
                // Any failure here, including a rejected login, is reported as one connection
                // error whose message ends with the vCenter address.
                LOGGER.error("Error Message :"+e.getMessage());
                throw new VCenterServiceContentException(VCPStatusAndErrorCodes.UNABLE_TO_CONNECT_TO_VCENTER.getStatusOrErrorCode(), 
                        LocaleMessageInterceptor.getErrorOrStatusMessage(VCPStatusAndErrorCodes.UNABLE_TO_CONNECT_TO_VCENTER)+ AppContext.getVCenterIP());
            }
            // Set only after login has succeeded; a throw above leaves it null, even though
            // vimPort and serviceContent may already hold values from the failed attempt.
            instance = new  VMwareServiceContent();
        } else{
            try{
                // An inactive session is replaced by logging in again on the same port, and the
                // existing instance is kept.
                if(!vimPort.sessionIsActive(serviceContent.getSessionManager(), session.getKey(), session.getUserName())){
                    retryLogin();
                    
                }
            }catch(SOAPFaultException ex){
                // An expired session can also show up as a SOAP fault with this text, so it too
                // triggers a re-login; other faults fall through and the instance is returned
                // unchanged.
                if(ex.getMessage() != null && ex.getMessage().contains("The session is not authenticated")){
                    retryLogin();
                }
               
            }catch (Exception ex){
                LOGGER.error("exception occurred while retrieving the vcenter context "+ex.getMessage());
            }
        }
        return instance;
    }
    
    /**
     * Logs in to vCenter again with the configured credentials.
     */
    private static void retryLogin(){
        try{
            // A failed login is only logged and the previous session object stays in place, so
            // getInstance still returns normally.
            session = vimPort.login(serviceContent.getSessionManager(), AppContext.getVCenterUsername(),AppContext.getVCenterPassword(),  "en");
        
        }catch (Exception ex){
            LOGGER.info("exception occurred while trying to login to vcenter again.");
            LOGGER.info(ex.getMessage());
        }
    }

    /**
     * These getters return static state that a later getInstance call can replace through a
     * re-login.
     */
    public UserSession getSession() {
        return session;
    }
    public ServiceContent getServiceContent(){
        return serviceContent;
    }
    public VimPortType getVimPort(){
        return vimPort;
    }
}
