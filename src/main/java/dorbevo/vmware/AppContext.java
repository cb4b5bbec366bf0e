package dorbevo.vmware;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Logger;

import dorbevo.application.ApplicationConstants;
import dorbevo.util.AesUtil;

/**
 * Utility class for DorbeVo constants.
 */
public final class AppContext {

	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = Logger.getLogger(AppContext.class);

	/**
	 * Properties file reader.
	 */
	private static Properties props = new Properties();

	static {
		// Runs when the class is first used. A missing or unreadable file is only logged, and
		// getVCenterUsername and getVCenterIP then return null.
		reloadAppContext();
	}

	/**
	 * Constructor
	 */
	private AppContext() {

	}

	/**
	 * Reload properties from the file.
	 */
	public static void reloadAppContext() {
		try {
			// The new values replace the old ones only once the whole file is read, so a failed
			// reload keeps the previous settings.
			Properties loaded = new Properties();
			try (InputStream in = Files.newInputStream(Paths.get(ApplicationConstants.PLUGIN_CONFIG_FILE_PATH))) {
				loaded.load(in);
			}
			props = loaded;
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the vCenter username.
	 * @return vCenter server username.
	 */
	public static String getVCenterUsername() {
		return props.getProperty("vCenterServerUsername");
	}

	/**
	 * Returns the vCenter password.
	 * @return vCenter server password.
	 * @throws UnsupportedEncodingException UnsupportedEncodingException.
	 */
	public static String getVCenterPassword() throws UnsupportedEncodingException {
		// The stored value is the AesUtil.encrypt output written by
		// updatevCenterServerPropertiesFile, and it is decrypted on every call.
		return AesUtil
				.decrypt(props.getProperty("vCenterServerPassword"));
	}

	/**
	 * Returns the vCenter IP address.
	 * @return vCenter server IP.
	 */
	public static String getVCenterIP() {
		return props.getProperty("vCenterServerIp");
	}
}
