package dorbevo.dto;

/**
 * The address and credentials of a storage array, as the UI sends them: the password is AES ciphertext (see AesUtil).
 */
public class DiscoveryDTO {

	private Long id;

	private String storageArrayIP;

	private String username;

	private String password;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStorageArrayIP() {
		return storageArrayIP;
	}

	public void setStorageArrayIP(String storageArrayIP) {
		this.storageArrayIP = storageArrayIP;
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
}
