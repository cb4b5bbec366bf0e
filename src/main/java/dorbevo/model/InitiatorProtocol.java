/*
 * Names the three host initiator protocols handled: FC, iSCSI and SAS.
 */
package dorbevo.model;

public enum InitiatorProtocol {

	FC,
	iSCSI,
	SAS;
	
}
