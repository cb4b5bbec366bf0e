package dorbevo.util;

/**
 * Enum that is used to capture bytes in given unit.
 */
public enum DatastoreSizeUnit {
	/**
	 * Datastore Size Unit for GigaByte.
	 */
	GB("GIGABYTE", 1024 * 1024 * 1024.0d),
	
	/**
	 * Datastore Size Unit for TeraByte.
	 */
	TB("TERABYTE", 1024 * 1024 * 1024 * 1024.0d);
	
	/**
	 * Datastore Size Unit.
	 */
	private String unit;
	
	/**
	 * Datastore Size bytes.
	 */
	private double bytesInOneUnit;
	
	/**
	 * Constructor.
	 */
	DatastoreSizeUnit(final String unit, final double bytesInOneUnit) {
		this.unit = unit;
		// These are binary units. The last factor is a double, so TB is 1,099,511,627,776 bytes;
		// an all-int product would wrap to 0.
		this.bytesInOneUnit = bytesInOneUnit;
	}
	
	/**
	 * Gets the number of bytes in one unit.
	 * @return Number of bytes in one unit.
	 */
	public double getBytesInOneUnit() {
		return bytesInOneUnit;
	}
	
	/**
	 * Gets the units whose enum is selected, e.g., for GB unit it returns GIGABYTE.
	 * @return Units of enum.
	 */
	public String getUnit() {
		return unit;
	}
}
