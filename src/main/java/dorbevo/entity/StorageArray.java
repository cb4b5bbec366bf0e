package dorbevo.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A discovered storage array. The password is kept as the AES ciphertext the UI sent, and the
 * controller addresses are those the array reported at discovery (IPv6 ones bracketed).
 */
@Entity
public class StorageArray {

	@Id
	@GeneratedValue
	private Long id;

	private String username;

	private String password;

	private String controllerIPA;

	private String controllerIPB;

	private String systemName;

	private String serialNumber;

	private boolean isIPv6;

	public Long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getControllerIPA() {
		return controllerIPA;
	}

	public void setControllerIPA(String controllerIPA) {
		this.controllerIPA = controllerIPA;
	}

	public String getControllerIPB() {
		return controllerIPB;
	}

	public void setControllerIPB(String controllerIPB) {
		this.controllerIPB = controllerIPB;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isIsIPv6() {
		return isIPv6;
	}

	public void setIsIPv6(boolean isIPv6) {
		this.isIPv6 = isIPv6;
	}
}
