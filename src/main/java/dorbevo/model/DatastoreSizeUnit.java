/*
 * Lists the two datastore size units; each carries a long label and its byte count, 2^30 for GB
 * and 2^40 for TB.
 */
package dorbevo.model;

public enum DatastoreSizeUnit {
	
	GB("GIGABYTE", 1.073741824E9), TB("TERABYTE", 1.099511627776E12);
	
	private String unit;
	private double bytesInOneUnit;
	DatastoreSizeUnit(String unit,double bytesInOneUnit) {
		this.unit = unit;
		this.bytesInOneUnit = bytesInOneUnit;
	}
		
	/**
	 * Multiply a size by this to get bytes: 2 TB gives 2 × 1.099511627776E12 = 2.199023255552E12
	 * bytes.
	 */
	public double getBytesInOneUnit() {
		return bytesInOneUnit;
	}
	
	public String getUnit()
	{
	  return unit;	
	}
	
}
