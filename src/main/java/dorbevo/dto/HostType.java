package dorbevo.dto;

/**
 * Describes the type of hosts from storage array.
 *
 */
public enum HostType {
	
	/**
	 * getValue returns the id given here, not the ordinal, so reordering constants leaves it
	 * unchanged.
	 */
	iSCSI(9),FC(6);
	
	HostType(int typeId)
	{
		this.hostTypeId = typeId;
	}
	
	public int getValue() {
        return this.hostTypeId;
    }


	
	int hostTypeId;
	

}
