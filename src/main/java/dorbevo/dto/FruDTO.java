/*
 * Carries one field-replaceable unit of an enclosure to the UI: its name, serial number,
 * description and status, as text through plain getters and setters.
 */
package dorbevo.dto;

/**
 * A field-replaceable unit of an array enclosure.
 */
public class FruDTO {

	private String name;

	private String serialNumber;

	private String description;

	/**
	 * The status is free text as given, not checked against any fixed set of values.
	 */
	private String fruStatus;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFruStatus() {
		return fruStatus;
	}

	public void setFruStatus(String fruStatus) {
		this.fruStatus = fruStatus;
	}
}
