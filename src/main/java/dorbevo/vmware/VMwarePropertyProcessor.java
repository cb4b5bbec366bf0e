package dorbevo.vmware;

import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TraversalSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.exception.VCenterSecurityException;
import dorbevo.vmware.exception.VCenterServiceContentException;
import dorbevo.vmware.i18n.LocaleMessageInterceptor;

@Service
public class VMwarePropertyProcessor {
	private final static Logger LOGGER = Logger.getLogger(VMwarePropertyProcessor.class);

	/**
	 * Method to invoke retrieveProperties of VMware API
	 * 
	 * @param listpfs
	 * @return List<ObjectContent>
	 * @throws VCenterPropertyFetchException
	 */
	private List<ObjectContent> retrievePropertiesAllObjects(List<PropertyFilterSpec> listpfs)
			throws VCenterPropertyFetchException {
		LOGGER.debug("retrievePropertiesAllObjects started...");

		// Default retrieve options
		RetrieveOptions propObjectRetrieveOpts = new RetrieveOptions();

		List<ObjectContent> listObjContent = new ArrayList<>();
		RetrieveResult rslts = null;
		try {
			rslts = VMwareServiceContent.getInstance().getVimPort()
					.retrievePropertiesEx(VMwareServiceContent.getInstance().getServiceContent().getPropertyCollector(),
							listpfs, propObjectRetrieveOpts);
			LOGGER.debug("rslts=" + rslts);
			// A result too large for one page carries a token; the following pages are fetched with it.
			while (rslts != null && rslts.getToken() != null) {
				listObjContent.addAll(rslts.getObjects());
				rslts = VMwareServiceContent.getInstance().getVimPort().continueRetrievePropertiesEx(
						VMwareServiceContent.getInstance().getServiceContent().getPropertyCollector(), rslts.getToken());
			}
		} catch (VCenterServiceContentException | VCenterSecurityException | InvalidPropertyFaultMsg
				| RuntimeFaultFaultMsg e) {
			// The listed faults are rethrown as VCenterPropertyFetchException, with the caught
			// message substituted for "$msg" in the localized text.
			throw new VCenterPropertyFetchException(
					VCPStatusAndErrorCodes.UNABLE_TO_FETCH_PROPERTIES_FROM_VCENTER.getStatusOrErrorCode(),
					LocaleMessageInterceptor.getErrorOrStatusMessage(
							VCPStatusAndErrorCodes.UNABLE_TO_FETCH_PROPERTIES_FROM_VCENTER).replace("$msg",
									e.getMessage()));
		}
		// A null result, or a null or empty object list, yields an empty list, never null.
		if (rslts != null && rslts.getObjects() != null && !rslts.getObjects().isEmpty()) {
			listObjContent.addAll(rslts.getObjects());
		}

		LOGGER.debug("listObjContent=" + listObjContent);
		return listObjContent;
	}

	/**
	 * Method to return the traversal spec that follows the view of a ContainerView
	 * 
	 * @return TraversalSpec
	 */
	private TraversalSpec getSystemTraversalSpec() {

		// Traverses the objects in the view of a ContainerView.
		TraversalSpec traversalSpec = new TraversalSpec();
		traversalSpec.setName("traverseEntities");
		// The path "view" lists the objects a ContainerView holds. With skip false, each of them
		// is checked against the property spec.
		traversalSpec.setPath("view");
		traversalSpec.setSkip(false);
		traversalSpec.setType("ContainerView");
		return traversalSpec;
	}

	/**
	 * Retrieves the given properties of objects of the given type.
	 * If ref is null, a ContainerView over the root folder is created with the
	 * ViewManager, used as the starting object and destroyed afterwards; otherwise the properties of
	 * the object referenced by ref are retrieved.
	 * 
	 * @param ref
	 * @param type
	 * @param propertyString
	 * @return List<ObjectContent>
	 * @throws VCenterPropertyFetchException
	 */
	public List<ObjectContent> getDynamicPropArray(ManagedObjectReference ref, String type, String... propertyString)
			throws VCenterPropertyFetchException {
		LOGGER.debug("getDynamicPropArray started...");
		// PropertySpec
		PropertySpec propertySpec = new PropertySpec();
		// Only the named paths are returned, and only for objects of the given type.
		propertySpec.setAll(Boolean.FALSE);
		propertySpec.getPathSet().addAll(Arrays.asList(propertyString));
		propertySpec.setType(type);

		ObjectSpec objectSpec = new ObjectSpec();
		if (ref == null) {
			ManagedObjectReference refNew;
			try {
				// The view covers the root folder recursively with no type restriction (null). The
				// property spec's type then selects the matching objects.
				refNew = VMwareServiceContent.getInstance().getVimPort()
						.createContainerView(VMwareServiceContent.getInstance().getServiceContent().getViewManager(),
								VMwareServiceContent.getInstance().getServiceContent().getRootFolder(), null, true);
				LOGGER.debug("ref type = " + refNew.getType() + "ref value = " + refNew.getValue());
				objectSpec.setObj(refNew);
			} catch (VCenterServiceContentException | VCenterSecurityException | RuntimeFaultFaultMsg e) {
				throw new VCenterPropertyFetchException(
						VCPStatusAndErrorCodes.UNABLE_TO_FETCH_PROPERTIES_FROM_VCENTER.getStatusOrErrorCode(),
						LocaleMessageInterceptor.getErrorOrStatusMessage(
								VCPStatusAndErrorCodes.UNABLE_TO_FETCH_PROPERTIES_FROM_VCENTER).replace("$msg",
										e.getMessage()));
			}
		} else {
			objectSpec.setObj(ref);
		}
		// The starting object itself is reported too. With a direct ref, it is the only object
		// matched, because the ContainerView traversal applies only to ContainerView objects.
		objectSpec.setSkip(Boolean.FALSE);
		objectSpec.getSelectSet().add(getSystemTraversalSpec());

		PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
		propertyFilterSpec.getPropSet().add(propertySpec);
		propertyFilterSpec.getObjectSet().add(objectSpec);

		List<PropertyFilterSpec> listpfs = new ArrayList<>(1);
		listpfs.add(propertyFilterSpec);
		List<ObjectContent> listobjcont;
		try {
			listobjcont = retrievePropertiesAllObjects(listpfs);
		} finally {
			// The view made for this call is destroyed, so views do not pile up in the session.
			if (ref == null) {
				try {
					VMwareServiceContent.getInstance().getVimPort().destroyView(objectSpec.getObj());
				} catch (VCenterServiceContentException | VCenterSecurityException | RuntimeFaultFaultMsg e) {
					LOGGER.error("Unable to destroy the view " + objectSpec.getObj().getValue() + ": " + e.getMessage());
				}
			}
		}
		LOGGER.debug("listobjcont=" + listobjcont);
		for (ObjectContent content : listobjcont) {
			LOGGER.debug(" content type = " + content.getObj().getType());
			LOGGER.debug(" content value = " + content.getObj().getValue());
		}
		return listobjcont;
	}

}
