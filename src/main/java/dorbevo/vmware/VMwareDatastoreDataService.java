/*
 * Loads one datastore's host mounts, info, summary and VM references from vCenter into a
 * DatastoreVMware. It builds a Datastore reference from the given id, asks VMwarePropertyProcessor
 * for those four properties, and copies each returned property into the matching field. When the
 * info is VMFS-specific, it also stores the VMFS UUID.
 */
package dorbevo.vmware;

import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import dorbevo.vmware.exception.VCenterPropertyFetchException;
import dorbevo.vmware.model.DatastoreVMware;

@Service
public class VMwareDatastoreDataService {
	private final static Logger LOGGER = Logger.getLogger(VMwareDatastoreDataService.class);
	/**
	 * Used for every property fetch; the constructor also sets it, so the service works when built
	 * by hand.
	 */
	@Autowired
	private VMwarePropertyProcessor vmwarePropertyProcessor;

	/**
	 * Constructor
	 * 
	 * @param vmwarePropertyProcessor
	 */
	public VMwareDatastoreDataService(VMwarePropertyProcessor vmwarePropertyProcessor) {
		this.vmwarePropertyProcessor = vmwarePropertyProcessor;
	}

	/**
	 * Fetches the host mounts, info, summary and VMs of a datastore.
	 * 
	 * @param datastorid
	 * @return DatastoreVMware
	 * @throws VCenterPropertyFetchException
	 */
	public DatastoreVMware getDatastoreMangedObjectInfo(String datastorid) throws VCenterPropertyFetchException {
		LOGGER.info("getDatastoreMangedObjectInfo => Method has called");
		// Returned even when vCenter sends nothing back, in which case all its fields stay unset.
		DatastoreVMware dvm = new DatastoreVMware();
		// Object value is assigned as datastore id
		ManagedObjectReference DataStoreMor = new ManagedObjectReference();
		// The type must be Datastore so the id is resolved as a datastore reference; the same name
		// is passed as the property-spec type.
		DataStoreMor.setType("Datastore");
		DataStoreMor.setValue(datastorid);
		List<ObjectContent> DataStoreDetails = vmwarePropertyProcessor.getDynamicPropArray(DataStoreMor, "Datastore",
				"host", "info", "summary", "vm");

		for (ObjectContent dataStoreObjContent : DataStoreDetails) {
			List<DynamicProperty> dataStorePorpSet = dataStoreObjContent.getPropSet();
			// The map steps are lazy: only the terminal forEach after the filter pulls each
			// property through them. Each map then runs once per property and sets its field when
			// the name matches; without the forEach, dvm would stay empty.
			dataStorePorpSet.stream().map(dataStoretProp -> {
				if (dataStoretProp.getName().equals("host")) {
					dvm.setArrayOfDatastoreHostMount((ArrayOfDatastoreHostMount) dataStoretProp.getVal());
				}
				return dataStoretProp;
			}).map(dataStoretProp -> {
				if (dataStoretProp.getName().equals("info")) {
					dvm.setDatastoreInfo((DatastoreInfo) dataStoretProp.getVal());
				}
				return dataStoretProp;
			}).map(dataStoretProp -> {
				if (dataStoretProp.getName().equals("summary")) {
					dvm.setDatastoreSummary((DatastoreSummary) dataStoretProp.getVal());
				}
				return dataStoretProp;
			}).filter(dataStoretProp -> dataStoretProp.getName().equals("vm"))
					.forEach(dataStoretProp -> dvm.setVmArrayOfMOReference((ArrayOfManagedObjectReference) dataStoretProp.getVal()));

			// Checked after this object's properties are copied; for any other DatastoreInfo
			// subtype no UUID is set.
			if (dvm.getDatastoreInfo() instanceof VmfsDatastoreInfo) {
				dvm.setVmfsUUID(((VmfsDatastoreInfo) dvm.getDatastoreInfo()).getVmfs().getUuid());
			}
		}

		return dvm;

	}

}
