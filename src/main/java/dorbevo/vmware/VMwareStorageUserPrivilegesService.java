/*
 * Builds the storage privilege definitions a vCenter extension registers, and creates or removes
 * the three storage roles through the vSphere AuthorizationManager. getStoragePrivileges reads
 * storagePrivilegeIDs.properties into privilege records and, as a side effect, fills static role
 * privilege sets; addCustomRole later turns those sets into roles, so the roles get privileges
 * only if getStoragePrivileges ran first. addPropertyFilesInList fills the list of localized files
 * that getResourceList turns into label resources. Role lookups go through getDynamicPropArray and
 * a paged PropertyCollector retrieval of the AuthorizationManager's roleList.
 */
package dorbevo.vmware;

import com.vmware.vim25.ArrayOfAuthorizationRole;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ExtensionPrivilegeInfo;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

import dorbevo.vmware.exception.AuthorizationRoleException;

public class VMwareStorageUserPrivilegesService {

    private static final Logger LOGGER = Logger.getLogger(VMwareStorageUserPrivilegesService.class);
    
    private static final String DETAILS = "details:";
    private static final String MESSAGE = "Please to add roles manually.";

    private ServiceContent serviceContent = null;
    private VimPortType vimport = null;
    private static final String ROLE_CREATION_ERROR_MESSAGE = "Unable to create custom role on vCenter: ";
    
    /**
     * Every vCenter call in this class goes through the port and content given here, and nothing
     * checks them for null.
     */
    public VMwareStorageUserPrivilegesService(ServiceContent serviceContent, VimPortType vimport)    { 
    this.serviceContent = serviceContent;
    this.vimport = vimport;
    }
    /**
     * These sets are static, so every instance shares them and they keep growing across
     * getStoragePrivileges calls; because they are sets, a privilege ID read twice is stored once.
     */
    private static Set<String> adminRolePrivileges = new HashSet<String>();
    private static Set<String> readOnlyRolePrivileges = new HashSet<String>();
    /**
     * Nothing in this class adds to this set, so Storage No Access is created with an empty
     * privilege list.
     */
    private static Set<String> vmUserRolePrivileges = new HashSet<String>();
    /**
     * Per instance and empty until addPropertyFilesInList runs; calling that method twice lists
     * each file twice, and getResourceList then yields each resource twice.
     */
    private List<String> listOfStoragePrivileges = new ArrayList<String>();
    
    /**
     * Gets the ExtensionResourceInfo object array which includes ExtensionResourceInfo object for all storage resource files
     * @return List<ExtensionResourceInfo>
     */
    public List<ExtensionResourceInfo> getResourceList(){
       // Builds one resource per listed file, in list order; an empty list gives an empty result.
       List<ExtensionResourceInfo> resourceList = new ArrayList<ExtensionResourceInfo>();
       
       for(String privilegePropFile : listOfStoragePrivileges){
           resourceList.add(getExtensionResource(privilegePropFile));
       }
       
       return resourceList;
    }

    /**
     * Gets the ExtensionResourceInfo
     * @param propertieFile name of the privilege properties file
     * @return the resource info built from the file's privilege entries
     */
    private ExtensionResourceInfo getExtensionResource(String propertieFile) {

       List<KeyValue> keyValuePairs = new ArrayList<KeyValue>();
       ExtensionResourceInfo vmstorePrivilege = new ExtensionResourceInfo();
       String key = "";
       String value = "";
   
       // A null name yields a resource with no module, locale or data.
       if(null != propertieFile){
           vmstorePrivilege.setModule("extension");
           Properties privilegeProp = getProperties(propertieFile);
           // The file's own locale entry sets the resource locale; if the entry is missing,
           // getProperty returns null and the locale stays null.
           String locale = privilegeProp.getProperty("locale");
           
           vmstorePrivilege.setLocale(locale);
           Enumeration<?>  property = privilegeProp.propertyNames();
           
           // Properties hands out keys in no fixed order, so the data entries do not follow file
           // order.
           while(property.hasMoreElements()){
              key = (String) property.nextElement();
              value = privilegeProp.getProperty(key);
              // Only keys that begin with privilege become data; for example, privilege.X.label is
              // kept, while locale and every other key are dropped.
              if(!key.equals("locale") && key.startsWith("privilege")){
                  KeyValue kv = new KeyValue();
                  kv.setKey(key);
                  kv.setValue(value);
                  keyValuePairs.add(kv);
              }
           }
           vmstorePrivilege.getData().addAll(keyValuePairs);
       }
       
       return vmstorePrivilege;
    }
    
    /**
     * Gets the properties
     * @param propertyFileName
     * @return
     */
    private Properties getProperties(String propertyFileName){
        // The file is looked up on the thread's context class loader, so the name is a classpath
        // resource path, not a file system path.
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFileName);
        Properties privilegeProp = new Properties();
        // A missing resource stops the caller with an IllegalStateException, while a read error
        // after this point is only logged and the properties loaded so far, possibly none, are
        // returned.
        if(inputStream == null){
           throw new IllegalStateException("Could not find privilege properties file: " + propertyFileName);
        }
        // Try-with-resources on the existing variable closes the stream on every path.
        try (inputStream) {
           privilegeProp.load(inputStream);
        } catch(FileNotFoundException fileNotFoundExp){
           LOGGER.error("Failed to find privilege property file, error message: " + fileNotFoundExp.getMessage());
        } catch (IOException ioExp){
           LOGGER.error("Failed to read from privilege properties file due to exception"+ ioExp.getMessage());
        } catch(Exception exp){
           LOGGER.error("Unknown error while reading from privilege properties, error message"+ exp.getMessage());
        }
        
        return privilegeProp;
    }
    
    /**
     * Gets the ExtensionPrivilegeInfo object array which includes ExtensionPrivilegeInfo object for storage provider
     * @return List<ExtensionPrivilegeInfo>
     */
    public List<ExtensionPrivilegeInfo> getStoragePrivileges(){
        List<ExtensionPrivilegeInfo> privilegeList = new ArrayList<ExtensionPrivilegeInfo>();
        String key = "";
        String value = "";
        ExtensionPrivilegeInfo extPrivilege = null;
        String[] privilegeValues = null;
    
        String privilegeFileName = "";

        privilegeFileName = "storagePrivilegeIDs.properties";
       
        Properties privilegeProp = getProperties(privilegeFileName);
        Enumeration<?>  property = privilegeProp.propertyNames();
        
        while(property.hasMoreElements()){
            key = (String) property.nextElement();
            value = privilegeProp.getProperty(key);
            
            // Only keys that begin with storage are privilege groups, and the key itself becomes
            // the group name of each privilege in it.
            if(key.startsWith("storage")){
                // Each comma-separated entry becomes one privilege without trimming; for example,
                // storage.a=x,y gives privileges x and y in group storage.a, while x, y would keep
                // the leading space in the second ID.
                privilegeValues = value.split(",");
                
                if(null != privilegeValues){
                    for(String privilegeVal : privilegeValues){
                        extPrivilege = new ExtensionPrivilegeInfo();
                        extPrivilege.setPrivGroupName(key);
                        extPrivilege.setPrivID(privilegeVal);
                        privilegeList.add(extPrivilege);
                        
                        // Each call builds a fresh return list, but the static role sets keep
                        // collecting IDs, each held once.
                        addPrivilegeToRoleList(privilegeVal);
                    }
                }
                
            }
        }
       
        return privilegeList;
    }

    /**
     * Adds the privilege to the admin role and, for view privileges, to the read-only role.
     * @param privilegeVal
     */
    private void addPrivilegeToRoleList(String privilegeVal) {
        // Every storage privilege goes to Storage Admin; only IDs containing viewBasicInfo, such
        // as one ending in .viewBasicInfo, also go to Storage Read-only.
        adminRolePrivileges.add(privilegeVal);
        if(privilegeVal.contains("viewBasicInfo")){
            readOnlyRolePrivileges.add(privilegeVal);
        }
    }
    
    /**
     * Used to dynamically add property file names at run time to this list
     */
    public void addPropertyFilesInList(){
    
        // Six localized files, one per language suffix; if any of them is absent from the
        // classpath, getResourceList fails with the IllegalStateException from getProperties.
        listOfStoragePrivileges.add("storagePrivilege_de.properties");
        listOfStoragePrivileges.add("storagePrivilege_en.properties");
        listOfStoragePrivileges.add("storagePrivilege_fr.properties");
        listOfStoragePrivileges.add("storagePrivilege_ja.properties");
        listOfStoragePrivileges.add("storagePrivilege_ko.properties");
        listOfStoragePrivileges.add("storagePrivilege_zh.properties");
    }
    
    /**
     * Add following three roles on vCenter
     * 1) Storage Admin
     * 2) Storage Read-only
     * 3) Storage No Access
     * @throws AuthorizationRoleException 
     */
    public void addCustomRole() throws AuthorizationRoleException {
        String message = "";
        StringBuilder roleExistsMsg = new StringBuilder("");
        boolean adminRoleExists = false;
        boolean vmUserRoleExists = false;
        boolean readOnlyRoleExists = false;
        // Current roles are read first so that existing names are reported instead of created
        // again; an empty role list means all three roles are created.
        ArrayOfAuthorizationRole autorizationRoles = getArrayOfAuthorizationRole();
        ManagedObjectReference authorizationMgrMOR =  serviceContent.getAuthorizationManager();
        for(AuthorizationRole role : autorizationRoles.getAuthorizationRole()){
            // Names are matched exactly, case included.
            if(role.getName().equals("Storage Admin")){
                adminRoleExists = true;
                continue;
            }
            if(role.getName().equals("Storage No Access")){
                vmUserRoleExists = true;
                continue;
            }
            if(role.getName().equals("Storage Read-only")){
                readOnlyRoleExists = true;
            }
        }
        // Roles are created in the order Admin, No Access, Read-only. The first creation failure
        // throws at once, so the remaining roles are not attempted, and roles already created stay
        // on vCenter.
        if(!adminRoleExists){
            try{
                // The set is copied into the list the API takes, and its contents depend on an
                // earlier getStoragePrivileges call.
                List<String> adminPrivArray = new ArrayList<String>(adminRolePrivileges);            
                vimport.addAuthorizationRole(authorizationMgrMOR, "Storage Admin", adminPrivArray);
            }catch(Exception exp){
                message = new StringBuilder().append(ROLE_CREATION_ERROR_MESSAGE).append("Storage Admin").append("\n")
                        .append(DETAILS).append(exp).append(", ").append(exp.getMessage()).append("\n").append(MESSAGE).toString();
                throw new AuthorizationRoleException(message);
            } 
        }else{
            roleExistsMsg.append("Storage Admin, already exists. Please assign Administrative privileges to existing role.\n");
        }
        
        if(!vmUserRoleExists){
            try{
                List<String> vmUserPrivArray = new ArrayList<String>(vmUserRolePrivileges);
                vimport.addAuthorizationRole(authorizationMgrMOR, "Storage No Access", vmUserPrivArray);
            }catch(Exception exp){
                message = new StringBuilder().append(ROLE_CREATION_ERROR_MESSAGE).append("Storage No Access").append("\n")
                        .append(DETAILS).append(exp).append(", ").append(exp.getMessage()).append("\n").append(MESSAGE).toString();
                throw new AuthorizationRoleException(message);
            } 
        }else{
            roleExistsMsg.append("Storage No Access, already exists. Please assign No Access to existing role.\n");
        }
        
        if(!readOnlyRoleExists){
            try{
                List<String> readOnlyPrivArray = new ArrayList<String>(readOnlyRolePrivileges);
                vimport.addAuthorizationRole(authorizationMgrMOR, "Storage Read-only", readOnlyPrivArray);
            }catch(Exception exp){
                message = new StringBuilder().append(ROLE_CREATION_ERROR_MESSAGE).append("Storage Read-only").append("\n")
                        .append(DETAILS).append(exp).append(", ").append(exp.getMessage()).append("\n").append(MESSAGE).toString();
                throw new AuthorizationRoleException(message);
            }               
        }else{
            roleExistsMsg.append("Storage Read-only, already exists. Please assign Read-only privileges to existing role.");
        }
        
        // Even after the missing roles are created, any role that already existed makes the method
        // throw with the collected notes; for example, if only Storage Admin exists, the other two
        // roles are created and then one note is thrown.
        if(adminRoleExists || vmUserRoleExists || readOnlyRoleExists)
            throw new AuthorizationRoleException(roleExistsMsg.toString());
    }
    
    /**
     * This method removes the storage roles from vCenter
     * @throws AuthorizationRoleException 
     */
    public void removeStorageRoles() throws AuthorizationRoleException{
        StringBuilder roles = new StringBuilder("");
        String delimiter = "";
        String removeRoleErrorMsg ="";
        List<String> storageRoles = new ArrayList<String>();
        storageRoles.add("Storage Admin");
        storageRoles.add("Storage Read-only");
        storageRoles.add("Storage No Access");
        // Every role is scanned and only those with the three storage names are removed; a role
        // that is absent is simply never matched, so it causes no error.
        ArrayOfAuthorizationRole autorizationRoles = getArrayOfAuthorizationRole();
        ManagedObjectReference authorizationMgrMOR =  serviceContent.getAuthorizationManager();
        for(AuthorizationRole role : autorizationRoles.getAuthorizationRole()){
            try{
                // The third argument is failIfUsed, and passing false removes a role even when it
                // is still assigned.
                if(storageRoles.contains(role.getName()))
                    vimport.removeAuthorizationRole(authorizationMgrMOR, role.getRoleId(), false);
            }catch(Exception e){
                // A failure does not stop the loop. Each failed role adds its name and error on
                // its own line, prefixed by a comma from the second failure on, and all failures
                // are reported in one exception after the loop.
                roles.append(delimiter).append(role.getName());
                roles.append(", details: ");
                roles.append(e);
                roles.append(", ");
                roles.append(e.getMessage());
                roles.append("\n");
                delimiter = ", ";
            }
        }
        
        if(!roles.toString().isEmpty()){
            removeRoleErrorMsg = "Unable to remove storage role(s): \n"+roles;
            			
            throw new AuthorizationRoleException(removeRoleErrorMsg);
        }
    }
    /**
     * This method gets Array of ObjectContent Object on basis of property as String
     * 
     * @param ref
     * @param type
     * @param propertyString
     * @return
     */
   public List<ObjectContent> getDynamicPropArray(ManagedObjectReference ref,String type,String... propertyString) {
       PropertySpec propertySpec = new PropertySpec();
       // With all set to false only the named property paths are returned; if none are given,
       // objects come back without properties.
       propertySpec.setAll(Boolean.FALSE);
       for(String string : propertyString){
           propertySpec.getPathSet().add(string);
       }        
       propertySpec.setType(type); 
       ObjectSpec objectSpec = new ObjectSpec();
       // With no reference, a recursive container view over the root folder becomes the starting
       // object, and its null type list lets any type qualify. If creating the view fails, the
       // error is only logged and the spec goes out with no object.
       if(ref==null){
           ManagedObjectReference newRef = null;
           try {
               newRef = vimport.createContainerView(serviceContent.getViewManager(), serviceContent.getRootFolder(), null, true);
           } catch (RuntimeFaultFaultMsg e) {
               LOGGER.error(e.getMessage());
           }
           objectSpec.setObj(newRef);             
       }else{
           objectSpec.setObj(ref);
       }
       objectSpec.setSkip(Boolean.FALSE);
       // The traversal follows a ContainerView's view property to the objects the view holds; for
       // a reference of another type, such as the AuthorizationManager, it does not apply and only
       // that reference is read.
       objectSpec.getSelectSet().add(getSystemTraversalSpec());
       PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
       propertyFilterSpec.getPropSet().add(propertySpec);
       propertyFilterSpec.getObjectSet().add(objectSpec);
       List<PropertyFilterSpec> listpfs = new ArrayList<>(1);
       listpfs.add(propertyFilterSpec);
       List<ObjectContent> listobjcont = retrievePropertiesAllObjects(listpfs);
       // The view made for this call is destroyed, so views do not pile up in the session.
       if(ref==null && objectSpec.getObj()!=null){
           try {
               vimport.destroyView(objectSpec.getObj());
           } catch (RuntimeFaultFaultMsg e) {
               LOGGER.error(e.getMessage());
           }
       }
       return listobjcont;
   }
   
   private List<ObjectContent> retrievePropertiesAllObjects( List<PropertyFilterSpec> listpfs){
       final String methodName = "retrievePropertiesAllObjects -->";
       String logPrefix = methodName;
       LOGGER.debug(logPrefix+" CALLED");

       // Default options leave the page size to the server.
       RetrieveOptions propObjectRetrieveOpts = new RetrieveOptions();
       List<ObjectContent> listObjContent = new ArrayList<ObjectContent>();
       RetrieveResult rslts = null;
       try {
           rslts = vimport.retrievePropertiesEx(serviceContent.getPropertyCollector(), listpfs, propObjectRetrieveOpts);
           // A result too large for one page carries a token; the following pages are fetched with it.
           while (rslts != null && rslts.getToken() != null) {
               listObjContent.addAll(rslts.getObjects());
               rslts = vimport.continueRetrievePropertiesEx(serviceContent.getPropertyCollector(), rslts.getToken());
           }
       } catch (Exception e) {
           // Errors are logged, not thrown; if the first call fails, rslts stays null and an empty
           // list is returned.
           LOGGER.error(logPrefix + "Unable to fetch properties from vcenter due to "+ e.getMessage());
           
       }
       // After the loop, rslts holds the last page, whose token is null and whose objects were not
       // yet added; with three pages, for example, the loop adds pages one and two and this step
       // adds page three.
       if (rslts != null && rslts.getObjects() != null && !rslts.getObjects().isEmpty()) {
           listObjContent.addAll(rslts.getObjects());
       }else{
           LOGGER.debug(logPrefix+" Result received from vCenter is null or empty");
       }

       LOGGER.debug(logPrefix+" no of object retrieved "+listObjContent.size());
       LOGGER.debug(logPrefix+" END");
       return listObjContent;
   }
   
   private TraversalSpec getSystemTraversalSpec() {
       final String methodName = "getSystemTraversalSpec -->";
       String logPrefix = methodName;
       LOGGER.debug(logPrefix+" CALLED");
       // This is a single hop with no nested select specs, so only objects a view lists directly
       // are reached; a recursive view already lists nested objects.
       TraversalSpec traversalSpec = new TraversalSpec();
       traversalSpec.setName("traverseEntities");
       traversalSpec.setPath("view");     
       traversalSpec.setSkip(false);
       traversalSpec.setType("ContainerView");     
       LOGGER.debug(logPrefix+" END");
       return traversalSpec;
   }
   
   public ArrayOfAuthorizationRole getArrayOfAuthorizationRole(){
       // Starts from an empty role array so callers can iterate the result even when nothing is
       // retrieved.
       ArrayOfAuthorizationRole autorizationRoles = new ArrayOfAuthorizationRole();
       ManagedObjectReference authorizationMgrMOR =  serviceContent.getAuthorizationManager();
       // Only the roleList property is requested, and the first returned object is taken to be the
       // manager.
       List<ObjectContent> authorizationManagerObjects = getDynamicPropArray(authorizationMgrMOR, "AuthorizationManager", "roleList");
       if(authorizationManagerObjects!=null && !authorizationManagerObjects.isEmpty()){
           if(authorizationManagerObjects.get(0)!=null){
               List<DynamicProperty> dynamicProperty = authorizationManagerObjects.get(0).getPropSet();
               if(dynamicProperty!=null && !dynamicProperty.isEmpty()){  
                   for(DynamicProperty dp : dynamicProperty){
                       // The value is cast to ArrayOfAuthorizationRole, the wrapper type the API
                       // uses for a role array.
                       if(dp.getName().equals("roleList")){
                           autorizationRoles = (ArrayOfAuthorizationRole)dp.getVal();
                       }
                   }
               }else{
                   LOGGER.debug("object property value is null");
               }
               
           }else{
               LOGGER.debug("current user session has no objects.");
           }
       }else{
           LOGGER.debug("current user session list is null.");
       }  
       return autorizationRoles;
   }

}
